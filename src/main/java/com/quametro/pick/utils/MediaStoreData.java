/*
 * Holds one MediaStore image or video row as final fields, plus a mutable selection flag, and
 * passes it between components as a Parcelable. writeToParcel and the Parcel constructor handle
 * the same fields in the same order, and CREATOR relies on that match to rebuild instances.
 */
package com.quametro.pick.utils;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image or video row of MediaStore, as the pickers show it. isSeleted is the picker's own
 * selection flag.
 */
public class MediaStoreData implements Parcelable {

    public final long rowId;
    public final Uri uri;
    public final String mimeType;
    /** Seconds since the epoch (MediaStore DATE_MODIFIED). */
    public final long dateModified;
    public final int orientation;
    /** Bytes. */
    public final long size;
    /** Milliseconds; 0 for images. */
    public final long duaration;
    /**
     * This is the only field that is not final and can change after construction, and it is
     * carried through parceling as a single byte.
     */
    public boolean isSeleted;

    public MediaStoreData(long rowId, Uri uri, String mimeType, long dateModified, int orientation, long size, long duaration) {
        this.rowId = rowId;
        this.uri = uri;
        this.mimeType = mimeType;
        this.dateModified = dateModified;
        this.orientation = orientation;
        this.size = size;
        this.duaration = duaration;
    }

    protected MediaStoreData(Parcel in) {
        rowId = in.readLong();
        uri = in.readParcelable(Uri.class.getClassLoader());
        mimeType = in.readString();
        dateModified = in.readLong();
        orientation = in.readInt();
        size = in.readLong();
        duaration = in.readLong();
        // Fields must be read in exactly the order writeToParcel writes them. Adding or moving a
        // field on one side only shifts every later value.
        isSeleted = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeParcelable(uri, flags);
        dest.writeString(mimeType);
        dest.writeLong(dateModified);
        dest.writeInt(orientation);
        dest.writeLong(size);
        dest.writeLong(duaration);
        // The flag is stored as a byte, 1 for true and 0 for false, and the constructor reads any
        // non-zero byte back as true.
        dest.writeByte((byte) (isSeleted ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaStoreData> CREATOR = new Creator<MediaStoreData>() {
        @Override
        public MediaStoreData createFromParcel(Parcel in) {
            return new MediaStoreData(in);
        }

        @Override
        public MediaStoreData[] newArray(int size) {
            return new MediaStoreData[size];
        }
    };
}
