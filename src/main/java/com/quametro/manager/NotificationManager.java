/*
 * Keeps notification bookkeeping in the default shared preferences: the last notification id, an
 * unread counter, and the saved notification list as a JSON array string. Callers share one
 * instance from getInstance, and every read and write goes through the context captured when it
 * was first created. The saved list is parsed by getNotificationsFromStr on load and rebuilt from
 * each Notification's toJSONObject on removal, so both must agree on the JSON shape.
 */
package com.quametro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quametro.api.domain.Notification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager {
    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    public static NotificationManager sInstance = null;
    public Context mContext = null;

    public NotificationManager(Context context) {
        mContext = context;
    }

    public static NotificationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationManager(context);
        }
        return sInstance;
    }

    public void setLastNotificationId(int notificationId){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("last_notification_id", notificationId);
        editor.apply();
    }

    public int getLastNotificationId(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getInt("last_notification_id", 0);
    }

    public int getUnreadNotificationCount(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getInt("unread_notification_count", 0);
    }

    public void setUnreadNotificationCount(int count){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("unread_notification_count", count);
        editor.apply();
    }

    /**
     * On a JSONException the trace is printed and the elements parsed before the failure are still
     * returned, so a bad element truncates the list. An empty string, as written by
     * clearNotifications, fails to parse and yields an empty list.
     */
    public ArrayList<Notification> getNotificationsFromStr(String notifications){
        ArrayList<Notification> notificationList = new ArrayList<>();
        try {
            JSONArray jsonList = new JSONArray(notifications);
            for (int i = 0; i < jsonList.length(); i ++){
                JSONObject jsonObject = jsonList.getJSONObject(i);
                notificationList.add(new Notification(jsonObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notificationList;
    }

    public void clearNotifications(boolean isReset){

        // A true argument leaves the stored list untouched. Writing an empty string instead of
        // removing the key still makes loadSavedNotifications return an empty list.
        if(!isReset){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("notification_list", "");
            editor.apply();
        }

    }

    public ArrayList<Notification> loadSavedNotifications(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return getNotificationsFromStr(preferences.getString("notification_list", ""));
    }

    public void saveNotifications(String jsonStr){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("notification_list", jsonStr);
        editor.apply();
    }

    /**
     * Only the first saved entry with an equal objectId is removed, then the whole list is
     * rewritten, even when nothing matched. Entries whose toJSONObject returns null are dropped
     * from the rewrite, so the list can shrink by more than one.
     */
    public void removeNotification(Notification notification){
        ArrayList<Notification> notifications = loadSavedNotifications();
        for (int i = 0; i < notifications.size(); i ++){
            Notification item = notifications.get(i);
            if(notification.objectId.equals(item.objectId)){
                notifications.remove(item);
                break;
            }
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < notifications.size(); i ++){
            JSONObject obj = notifications.get(i).toJSONObject();
            if (obj != null)
                jsonArray.put(obj);
        }
        NotificationManager.getInstance(mContext).saveNotifications(jsonArray.toString());
    }
}
