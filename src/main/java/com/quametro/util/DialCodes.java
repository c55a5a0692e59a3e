package com.quametro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.JsonToken;

import com.quametro.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/***
  This class opens the json file that contains dial codes informations;
  Also, we can get country specified 'NDD' string.
 ***/

public class DialCodes {
    /**
     * Created once when the class loads; getInstance always returns this same object, so every
     * caller shares one ndd_info map.
     */
    public static DialCodes sInstance = new DialCodes();
    /**
     * Maps each entry's "code" to its "ndd". Only readJsonStream fills it, and rebuildNddInfo
     * empties it first.
     */
    public HashMap<String, String> ndd_info = new HashMap<>();

    public static DialCodes getInstance() {
        return sInstance;
    }

    /**
     * Returns true only when a non-empty stored version differs from versionCode. With nothing
     * stored (no download has succeeded yet) it returns false and stores nothing, so the next
     * initCodes downloads. With the empty marker left by initCodes, it stores versionCode and
     * returns false.
     */
    public boolean checkVersionCode(Context context, String versionCode) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String savedVersionCode = pref.getString("dialcode_version", null);

        if (savedVersionCode == null) {
            return false;
        }
        if (savedVersionCode.length() == 0) {
            pref.edit().putString("dialcode_version", versionCode).apply();
            return false;
        }

        return !(savedVersionCode.equals(versionCode));
    }

    /**
     * Removing the key makes the next initCodes download the file again.
     */
    public void clear(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().remove("dialcode_version").apply();
    }

    /// gets country specified ndd
    public String getNdd(String countryCode) {
        // Exact match against the "code" values; null when the code is absent or nothing was
        // loaded.
        return ndd_info.get(countryCode);
    }

    public void initCodes(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        /// This is version of dialcodes.json
        String savedVersionCode = pref.getString("dialcode_version", null);

        String fileName = context.getFilesDir() + "/dialcodes.json";

        // Downloads only when no version key exists; the empty-string marker, stored once a
        // download succeeds, stops later runs from downloading again until clear is called.
        if (savedVersionCode == null && saveServerDialcodeFile(context, fileName)) {
            pref.edit().putString("dialcode_version", "").apply();
        }

        rebuildNddInfo(fileName);
    }

    /// parses the json file
    ///     - code,prefix,ndd
    public final void readJsonStream(InputStream in) throws IOException
    {
        JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));

        // Expects a top-level array of objects. Entries missing code or ndd are skipped; a
        // repeated code keeps the later ndd.
        reader.beginArray();
        while (reader.hasNext()) {
            DIALCODE dialcode = readOne(reader);
            if (dialcode.code != null &&
                    dialcode.ndd != null)
                ndd_info.put(dialcode.code, dialcode.ndd);
        }
        reader.endArray();
    }

    public final DIALCODE readOne(JsonReader reader) throws IOException {
        String code = null;
        String prefix = null;
        String ndd = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("code")) {
                code = reader.nextString();
            }
            else if (name.equals("prefix")) {
                prefix = reader.nextString();
            }
            else if (name.equals("ndd") && reader.peek() != JsonToken.NULL) {
                ndd = reader.nextString();
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return new DIALCODE(code, prefix, ndd);
    }

    /// Reloads dialcodes.json from the phone and maps each code to its country specified ndd.
    public final void rebuildNddInfo(String fileName) {
        // Cleared first, so a missing or unreadable file leaves the map empty, and a read error
        // part-way keeps only the entries read before it.
        ndd_info.clear();

        try (InputStream in = new FileInputStream(fileName)) {
            readJsonStream(in);
        } catch (IOException e) {
        }
    }

    /***
        just download dialcodes.json from server; false when the download failed.
     ***/
    public final boolean saveServerDialcodeFile(Context context, String filename) {
        int count;
        HttpURLConnection conn = null;
        InputStream input = null;
        OutputStream output = null;

        try {
            final int zipBufferSize = 10240;
            byte data[] = new byte[zipBufferSize];

            URL url = new URL(context.getResources().getString(R.string.end_point));
            // Only the scheme and host of end_point are kept; any port and path are dropped and
            // "dialcodes.json" is appended.
            final String DOWN_URL = String.format("%s://%s/%s", url.getProtocol(), url.getHost(), "dialcodes.json");
            URL downurl = new URL(DOWN_URL);
            conn = (HttpURLConnection)downurl.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(30 * 1000);

            input = new BufferedInputStream(conn.getInputStream());
            output = new FileOutputStream(filename);

            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        } finally {
            if (input != null) try { input.close(); } catch (IOException ignored) { }
            if (output != null) try { output.close(); } catch (IOException ignored) { }
            if (conn != null) conn.disconnect();
        }
    }

    public class DIALCODE {
        public String code;
        public String ndd;

        /**
         * prefix is accepted but not stored.
         */
        public DIALCODE(String code, String prefix, String ndd) {
            this.code = code;
            this.ndd = ndd;
        }
    }
}
