package com.quametro.connect;

import android.content.Context;
import android.text.TextUtils;

import com.quametro.api.domain.BadgeItem;
import com.quametro.providers.ChatProviderManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A user of the social API, read from its JSON (the keys are the field names). The signed-in
 * user is kept on disk with saveOnDisk / loadFromDisk.
 */
public class WeLikeUser extends BaseObject {

    private static final long serialVersionUID = 1L;

    /** File in the app's files folder that holds the signed-in user. */
    private static final String FILE_NAME = "welike_user.ser";

    public String userID;
    public String userFullName;
    public String userUsername;
    public String userAvatarPath;
    public String userInfo;
    /** ISO country code, or the sign-up origin (GG, FB, EM, AP). */
    public String userCountry;
    public Date userBirth;
    /** 0 unset, 1 and 2 the genders. */
    public int userGender;
    public int userAge;
    public int userPostCount;
    public int userFollowersCount;
    public int userFollowingCount;
    public int userFriendsCount;
    public int likesCount;
    public int tinderCount;
    public int superLikesLimit;
    /** Seconds until more super likes. */
    public int superLikesAlso;
    public int noPrivate;
    public boolean followingUser;
    public double latitude;
    public double longitude;
    public double distance;
    /** Ids of the user's passions. */
    public ArrayList<String> passions = new ArrayList<>();
    public ArrayList<BadgeItem> badges = new ArrayList<>();

    public WeLikeUser() {
    }

    /** Reads the user's fields; a null object gives an empty user. */
    public WeLikeUser(JSONObject json) {
        userID = getStringFromJSONObject(json, "userID");
        userFullName = getStringFromJSONObject(json, "userFullName");
        userUsername = getStringFromJSONObject(json, "userUsername");
        userAvatarPath = getStringFromJSONObject(json, "userAvatarPath");
        userInfo = getStringFromJSONObject(json, "userInfo");
        userCountry = getStringFromJSONObject(json, "userCountry");
        userBirth = parseBirth(getStringFromJSONObject(json, "userBirth"));
        userGender = getIntFromJSONObject(json, "userGender");
        userAge = getIntFromJSONObject(json, "userAge");
        userPostCount = getIntFromJSONObject(json, "userPostCount");
        userFollowersCount = getIntFromJSONObject(json, "userFollowersCount");
        userFollowingCount = getIntFromJSONObject(json, "userFollowingCount");
        userFriendsCount = getIntFromJSONObject(json, "userFriendsCount");
        likesCount = getIntFromJSONObject(json, "likesCount");
        tinderCount = getIntFromJSONObject(json, "tinderCount");
        superLikesLimit = getIntFromJSONObject(json, "superLikesLimit");
        superLikesAlso = getIntFromJSONObject(json, "superLikesAlso");
        noPrivate = getIntFromJSONObject(json, "noPrivate");
        followingUser = getBooleanFromJSONObject(json, "followingUser");
        latitude = getDoubleFromJSONObject(json, "latitude");
        longitude = getDoubleFromJSONObject(json, "longitude");
        distance = getDoubleFromJSONObject(json, "distance");
        if (json == null) {
            return;
        }
        // Passions come as an array of ids or as one comma-separated text.
        JSONArray passionArray = json.optJSONArray("passions");
        if (passionArray != null) {
            for (int i = 0; i < passionArray.length(); i++) {
                passions.add(passionArray.optString(i));
            }
        } else {
            String passionText = getStringFromJSONObject(json, "passions");
            if (!TextUtils.isEmpty(passionText) && !"null".equals(passionText)) {
                for (String id : passionText.split(",")) {
                    if (id.trim().length() > 0) {
                        passions.add(id.trim());
                    }
                }
            }
        }
        JSONArray badgeArray = json.optJSONArray("badges");
        if (badgeArray != null) {
            for (int i = 0; i < badgeArray.length(); i++) {
                JSONObject badge = badgeArray.optJSONObject(i);
                if (badge != null) {
                    badges.add(new BadgeItem(badge));
                }
            }
        }
    }

    /** Birth dates come as yyyyMMdd (as the app sends them) or yyyy-MM-dd; anything else gives null. */
    private static Date parseBirth(String text) {
        if (TextUtils.isEmpty(text) || "null".equals(text)) {
            return null;
        }
        for (String pattern : new String[]{"yyyyMMdd", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /**
     * The name to show: the friend's name saved for this user id, else the full name, the user
     * name, and last the id (the text "null" counts as absent).
     */
    public String getContactName() {
        String name = ChatProviderManager.getFriendNameByPhone(null, userID);
        if (TextUtils.isEmpty(name)) {
            if (userFullName != null && !userFullName.equals("null"))
                name = userFullName;
            else if (userUsername != null && !userUsername.equals("null"))
                name = userUsername;
            else
                name = userID;
        }
        return name;
    }

    /** Writes this user as the signed-in user. */
    public void saveOnDisk(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The signed-in user saved by saveOnDisk; null when none was saved or it can't be read. */
    public static WeLikeUser loadFromDisk(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (WeLikeUser) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
