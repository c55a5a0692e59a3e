/*
 * Stores user settings, such as social import flags, account emails, an access token and a
 * people-nearby switch, in the default shared preferences behind one lazily created shared
 * instance. Setters write with apply, so getters see the new value at once while the disk write
 * happens later. save also passes the people-nearby choice to InteractorServiceHelper.postLocation
 * before storing it. A static atomic counter keeps a mention flag that survives one clearing call.
 */
package com.quametro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quametro.services.InteractorServiceHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class SettingManager {
    public static SettingManager sInstance = null;
    public Context mContext = null;
    /**
     * Shared by every instance; setIsMentioned keeps it between 0 and 2.
     */
    public final static AtomicInteger mMention=new AtomicInteger(0);                                  // mention counter
    public SettingManager(Context context){
        this.mContext = context;
    }

    public static SettingManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SettingManager(context);
        }
        return sInstance;
    }

    public boolean getEnableImportInstagram() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getBoolean("enableImportInstagram", false);
    }

    public void setEnableImportInstagram(boolean enable) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("enableImportInstagram", enable);
        editor.apply();
    }

    public String getInstagramAccessToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString("InstagramAccessToken", "");
    }

    public void setInstagramAccessToken(String accessToken) {
        // Null and empty tokens are both stored as the empty string, which is also the getter's
        // default.
        String token = (TextUtils.isEmpty(accessToken))?"":accessToken;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("InstagramAccessToken", token);
        editor.apply();
    }

    public String getGooglePlusEmail() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString("googlePlusEmail", "");
    }

    public void setGooglePlusEmail(String emailAddress) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("googlePlusEmail", emailAddress);
        editor.apply();
    }

    public String getFacebookEmail() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString("facebookEmail", "");
    }

    public void setFacebookEmail(String emailAddress) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("facebookEmail", emailAddress);
        editor.apply();
    }

    /**
     * Wipes the whole default preferences file, including the notification, passion version and
     * sound keys the other managers keep there.
     */
    public void clearInfo(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().apply();
    }

    public Boolean getPeopleNearbyFlag(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getBoolean("peopleNearbyEnable", false);
    }

    /**
     * enable is unboxed, so it must not be null; the same "1" or "0" goes to both postLocation
     * arguments.
     */
    public void save(Boolean enable){
        new InteractorServiceHelper(mContext).postLocation(enable?"1":"0", enable?"1":"0");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("peopleNearbyEnable", enable);
        editor.apply();
    }

    public boolean isMentioned(){
        return mMention.get()>0;
    }

    /**
     * true sets the counter to 2 and each false decrements it, clamped at 0. Example: after true,
     * one false leaves 1, so isMentioned stays true; a second false reaches 0, and a third would
     * give -1 and be reset to 0.
     */
    public void setIsMentioned(boolean isMentioned) {
        if(isMentioned) {
            mMention.set(2);
        } else {
            if(mMention.decrementAndGet() < 0)
                mMention.set(0);
        }
    }

}
