/*
 * Moves the shared User between the default SharedPreferences and memory. load fills it from
 * stored keys, device settings and a SIM-based country lookup, and save writes its fields back.
 * Key strings must match on both sides. load reads "jid" for both phone and id, and never reads
 * the "udid" key that save writes.
 */
package com.quametro.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.quametro.R;
import com.quametro.util.PermissionUtils;
import com.quametro.util.PhoneNumberIsoUtils;

import java.util.List;
import java.util.Locale;

public class UserManager {
    public static void load(Context context, User user) {
        synchronized (user) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Without a device id, the value comes from System.nanoTime, zero-padded to at least
            // 16 digits.
            String udid = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (udid == null) {
                udid = String.format(Locale.getDefault(),
                        "%016d", System.nanoTime());
            }

            // Pads to an even length with one leading zero, so a 15-character id becomes 16
            // characters.
            if (udid.length() % 2 == 1)
                udid = "0" + udid;

            String pin = prefs.getString("pin", null);
            String pass = prefs.getString("pass", null);
            String origin = prefs.getString("origin", null);
            String myphone = prefs.getString("myphone", null);
            if (TextUtils.isEmpty(origin)) {
                origin = context.getResources().getString(R.string.string_whatsup);
            }


            String idd = prefs.getString("idd", null);
            String icc = prefs.getString("icc", null);
            String country = prefs.getString("country", null);
            String phone = prefs.getString("jid", null);
            String email = prefs.getString("eamil", null);
            String ggid = prefs.getString("ggid", null);
            String fbid = prefs.getString("fbid", null);

            // The ISO lookup runs only when both permissions are granted and neither idd nor
            // country was stored; a null result leaves all three values unchanged.
            if (PermissionUtils.hasPermissions(context, android.Manifest.permission.READ_SMS, android.Manifest.permission.READ_PHONE_STATE) &&
                    idd == null && country == null) {
                PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(context);
                if (isoInfo != null) {
                    idd = isoInfo.idd;
                    country = isoInfo.country;
                    icc = isoInfo.icc;
                }
            }

            // An idd without a country code gets one from getCCodeFromIdd, which may still return
            // null.
            if (idd != null & icc == null) {
                icc = getCCodeFromIdd(idd);
            }
            // Every setter runs even for null values, so a missing key clears its field; setUdid
            // and setPass also refresh xmodel and xpoweredby.
            user.setPhone(phone);
            user.setUdid(udid);
            user.setPin(pin);
            user.setPass(pass);
            user.setIdd(idd);
            user.setCCode(icc);
            user.setCountry(country);
            user.setOrigin(origin);
            user.setId(phone);
            user.setEmail(email);
            user.setMyPhone(myphone);
            user.setGgid(ggid);
            user.setFbid(fbid);
            user.setLoginType(prefs.getInt("logintype", 0));

        }
    }

    /**
     * Get country code from idd
     *
     * @param idd from parameter
     * @return country code
     */
    public static String getCCodeFromIdd(String idd) {
        List<String> iddList = PhoneNumberIsoUtils.getIddList();
        List<String> iccList = PhoneNumberIsoUtils.getIccList();

        // The two lists are parallel by index, so iccList must be at least as long as iddList; the
        // first case-insensitive match wins.
        for (int i = 0, n = iddList.size(); i < n; i++) {
            if (idd.equalsIgnoreCase(iddList.get(i))) {
                return iccList.get(i);
            }
        }

        return null;
    }

    public static void save(Context context, User user) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Android treats putString with a null value as removing the key, so a cleared pin or pass
        // disappears and the next load sees the user as unregistered.
        editor.putString("phone", user.getPhone())
                .putString("eamil",user.getEmail())
                .putString("jid", user.getId())
                .putString("udid", user.getUdid())
                .putString("idd", user.getIdd())
                .putString("icc", user.getCCode())
                .putString("country", user.getCountry())
                .putString("pin", user.getPin())
                .putString("pass", user.getPass())
                .putString("origin", user.getOrigin())
                .putString("myphone", user.getMyPhone())
                .putInt("logintype", user.getLoginType())
                .putString("ggid",user.getGgid())
                .putString("fbid",user.getFbid());
        // apply writes to disk asynchronously and reports no failure, while the in-memory
        // preferences update at once.
        editor.apply();
    }
}
