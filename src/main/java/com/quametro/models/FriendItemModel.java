/*
 * Carries a name and a phone number between Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor must keep the same field order: name, then phone.
 */
package com.quametro.models;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendItemModel implements Parcelable {
    public String name;
    public String phone;

    public FriendItemModel(){
        this.name = "";
        this.phone = "";
    }

    /**
     * Supporting parcelable
     */
    public static final Parcelable.Creator<FriendItemModel> CREATOR = new Parcelable.Creator<FriendItemModel>() {
        public FriendItemModel createFromParcel(Parcel in) {
            return new FriendItemModel(in);
        }

        public FriendItemModel[] newArray(int size) {
            return new FriendItemModel[size];
        }
    };

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(name);
        dest.writeString(phone);
    }

    /**
     * Reads in the order writeToParcel wrote. Swapping either side would put the phone number into
     * name and the name into phone.
     */
    private FriendItemModel(Parcel parcel) {
        name = parcel.readString();
        phone = parcel.readString();
    }
}
