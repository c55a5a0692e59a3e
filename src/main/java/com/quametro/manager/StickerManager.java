/*
 * Manages sticker packs. A catalogue of packs is fetched once as a JSON array and cached in
 * default shared preferences. It is parsed into StickerPack objects on demand, and sticker images
 * are read from per-pack folders under the app's files directory. prepareStickerPack starts a
 * background HttpAsyncTask whose GET fills savedJsonData, and getSavedStickPacks can build mPacks
 * only after that array is set, so key lookups find nothing until the fetch or cached read has
 * finished. Creating the shared instance also starts a thread that copies and unzips the bundled
 * ChillyBear pack, while recent-sticker keys and per-SKU purchase flags live in their own
 * preference entries.
 */
package com.quametro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.quametro.R;
import com.quametro.api.domain.Sticker;
import com.quametro.api.domain.StickerPack;
import com.quametro.util.Decompress;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import com.android.billingclient.api.SkuDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerManager {
    /**
     * Shared instance set by getInstance; it keeps the first Context it is given until
     * prepareStickerPack replaces mContext.
     */
    public static StickerManager sInstance;
    public Context mContext;
    /**
     * Parsed packs, filled once by getSavedStickPacks and then returned as the same list object on
     * every later call; once it has entries nothing here empties it again.
     */
    public ArrayList<StickerPack> mPacks = new ArrayList<>();

    public void setSkuMap(Map<String, SkuDetails> skuMap) {
    }

    public StickerManager(Context context) {
        new HashMap<>();
        mContext = context;
    }

    /**
     * Lazily creates the instance; only the call that creates it starts the background copy of the
     * default pack, so later calls return at once without touching the disk.
     */
    public static StickerManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StickerManager(context);

            new Thread(() -> {
                sInstance.copyDefaultStickerPackToStickerFolder();
            }).start();
        }

        return sInstance;
    }

    /**
     * Catalogue array written by GET and read by loadSticker; it stays null until GET has parsed
     * either the cached preference value or a downloaded body.
     */
    public JSONArray savedJsonData;

    /**
     * Returns the catalogue text and downloads from url only when no copy is cached under
     * "saved_sticker". A non-2xx status throws IOException, and a body that is not a JSON array
     * throws JSONException before the cache write, so a failed fetch leaves no cache and the next
     * call goes to the network again.
     */
    public String GET(String url) throws IOException, JSONException {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String jsonData = sharedPref.getString("saved_sticker", null);

        if (jsonData != null) {
            savedJsonData = new JSONArray(jsonData);
            return jsonData;
        }

        InputStream inputStream = null;
        String result = "";

        // create HttpClient
        HttpClient httpClient = new DefaultHttpClient();

        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //set 60s timeout
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        try {
            // make GET request to the given URL
            HttpResponse httpResponse = httpClient.execute(new HttpGet(url));

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode < 200 || statusCode >= 300)
                throw new IOException("Unexpected HTTP status " + statusCode);

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
                savedJsonData = new JSONArray(result);
                // The raw text is cached once it parses, so later calls and later app runs take
                // the early return above.
                sharedPref.edit().putString("saved_sticker", result).apply();
            }
        } finally {
            // The stream is closed and the connection manager shut down whether parsing succeeded
            // or threw.
            if (inputStream != null)
                inputStream.close();
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Only a false flag writes anything: it stores null under "recent_sticker", which
     * getRecentSticker then reads as an empty list; passing true leaves the stored list as it is.
     */
    public void clearRecentSticker(boolean clearAll) {
        if (!clearAll) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            sharedPref.edit().putString("recent_sticker", null).apply();
        }
    }

    /**
     * Joins the lines without line breaks, which a JSON body tolerates because breaks there can
     * only be whitespace; the reader uses the platform default charset.
     */
    public final String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null)
            result.append(line);

        return result.toString();
    }

    /**
     * Runs on the thread started by getInstance. The bundled asset is copied to the cache
     * directory only when the cache file is missing, and it is unzipped into
     * files/STICKERPACK_LIVE/ChillyBear/ only when that folder is missing or empty, so later
     * launches do no work once both exist.
     */
    public final void copyDefaultStickerPackToStickerFolder() {
        // Copy chillybear.zip to local folder
        File stickerFolder = new File(mContext.getCacheDir() + "");
        stickerFolder.mkdir();

        File stcikerFile = new File(mContext.getCacheDir() + "/chillybear.zip");

        if(!stcikerFile.exists()) {
            try {
                InputStream inputStream = mContext.getAssets().open("ChillyBear.zip");

                // The asset is read in one call into a buffer sized by available(); an IOException
                // here is printed and the method carries on to the unzip step.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();

                FileOutputStream fos = new FileOutputStream(stcikerFile);
                fos.write(buffer);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Check if stickerpack already exist on disk
        String chillybearStickerPath = mContext.getFilesDir().getAbsolutePath() +"/STICKERPACK_LIVE/ChillyBear/";
        File chillybearDir = new File(chillybearStickerPath);

        if(!chillybearDir.exists()) {
            chillybearDir.mkdirs();
        } else {
            File[] chillybearFiles = chillybearDir.listFiles();

            // A folder holding at least one file counts as already unpacked; its contents are not
            // checked.
            if (chillybearFiles != null && chillybearFiles.length > 0) return;
        }

        // Unzip chillybear.zip to the STICKERPACK_LIVE/ChillyBear folder
        Decompress unzipper = new Decompress(mContext, stcikerFile, chillybearStickerPath);
        unzipper.unzip();
    }

    /**
     * The stored value is one comma-separated string, newest first as written by setRecentSticker;
     * a missing entry gives an empty, modifiable list.
     */
    public ArrayList<String> getRecentSticker() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String recentList = sharedPref.getString("recent_sticker", null);
        ArrayList<String> recentListArray;

        if (recentList == null) {
            recentListArray = new ArrayList<>();
        } else {
            recentListArray = new ArrayList<>(Arrays.asList(recentList.split(",")));
        }

        return recentListArray;
    }

    /**
     * If mPacks already has entries it is returned as is. While loadSticker still gives null, the
     * empty list is returned unfilled, so a call after GET finishes will try again. Entries whose
     * parsing throws JSONException are printed and skipped, so the list can be shorter than the
     * array.
     */
    public ArrayList<StickerPack> getSavedStickPacks() {
        if (mPacks.size() > 0)
            return mPacks;

        mPacks.clear();
        JSONArray allStickerPacks = loadSticker();

        if (allStickerPacks == null)
            return mPacks;

        for (int i = 0; i < allStickerPacks.length(); i++) {
            try {
                JSONObject packJson = (JSONObject) allStickerPacks.get(i);
                StickerPack pack = new StickerPack(packJson);

                mPacks.add(pack);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mPacks;
    }

    /**
     * Angle brackets are stripped anywhere in the key, so "<abc>" matches a sticker whose
     * stickerKey is "abc". Packs and stickers are scanned in list order and the first match wins;
     * null comes back when nothing matches, including before the packs have been loaded.
     */
    public Sticker getStickerFromKey(String key) {
        key = key.replace("<", "");
        key = key.replace(">", "");

        ArrayList<StickerPack> packs = getSavedStickPacks();

        for (int i = 0; i < packs.size(); i++) {
            StickerPack pack = packs.get(i);

            for (int j = 0; j < pack.stickers.size(); j++) {
                Sticker stick = pack.stickers.get(j);

                if (stick.stickerKey.equals(key))
                    return stick;
            }
        }

        return null;
    }

    /**
     * Reads files/STICKERPACK_LIVE/<packId>/<packId>_<stickerId> with a .gif or .png suffix.
     * RGB_565 decoding uses two bytes per pixel and drops alpha; BitmapFactory returns null for a
     * missing or undecodable file, and that null is passed back.
     */
    public Bitmap getStickerImage(Sticker sticker, boolean isGif) {
        Bitmap bitmap;
        File img;

        String stickerFolder = mContext.getFilesDir().getAbsolutePath() + String.format("/STICKERPACK_LIVE/%s/", sticker.stickerPackId);
        File imgFolder = new File(stickerFolder);

        if (isGif) {
            img = new File(imgFolder.getAbsolutePath(), String.format("%s_%s.gif", sticker.stickerPackId, sticker.stickerId));
        } else {
            img = new File(imgFolder.getAbsolutePath(), String.format("%s_%s.png", sticker.stickerPackId, sticker.stickerId));
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeFile(img.getAbsolutePath(), options);

        return bitmap;
    }

    /**
     * Same key normalisation and scan as getStickerFromKey, then hands the matched sticker to the
     * Sticker overload for its path.
     */
    public File getStickerImageFile(String key, boolean isGif) {
        key = key.replace("<", "");
        key = key.replace(">", "");

        ArrayList<StickerPack> packs = getSavedStickPacks();

        for (int i = 0; i < packs.size(); i++) {
            StickerPack pack = packs.get(i);

            for (int j = 0; j < pack.stickers.size(); j++) {
                Sticker stick = pack.stickers.get(j);

                if (stick.stickerKey.equals(key))
                    return getStickerImageFile(stick, isGif);
            }
        }

        return null;
    }

    /**
     * Only builds the path and does not check that the file exists, so callers get a File even for
     * a pack that was never downloaded.
     */
    public File getStickerImageFile(Sticker sticker, boolean isGif) {
        File img;

        String stickerFolder = mContext.getFilesDir().getAbsolutePath() + String.format("/STICKERPACK_LIVE/%s/", sticker.stickerPackId);
        File imgFolder = new File(stickerFolder);

        if (isGif) {
            img = new File(imgFolder.getAbsolutePath(), String.format("%s_%s.gif", sticker.stickerPackId, sticker.stickerId));
        } else {
            img = new File(imgFolder.getAbsolutePath(), String.format("%s_%s.png", sticker.stickerPackId, sticker.stickerId));
        }

        return img;
    }

    /**
     * Loads the pack's tab image, <packId>_Tab.png in the same pack folder, with the same RGB_565
     * decoding and a null result for a missing file.
     */
    public Bitmap getStickerPackEmojiThumb(StickerPack pack) {
        Bitmap bitmap;
        File img;

        String stickerFolder = mContext.getFilesDir().getAbsolutePath() + String.format("/STICKERPACK_LIVE/%s/", pack.packId);
        File imgFolder = new File(stickerFolder);

        img = new File(imgFolder.getAbsolutePath(), String.format("%s_Tab.png", pack.packId));

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeFile(img.getAbsolutePath(), options);

        return bitmap;
    }

    /**
     * @param pack StickerPack
     * @return int 0 = NeedToPurchase, 1 = Download, 2 = Downloaded
     */
    public int getStickerPurchasedState(StickerPack pack) {
        // Free packs never return 0; a paid pack returns 0 until its purchase flag is set, and
        // only then is its folder checked to choose 1 or 2.
        int state = 0; //Default is need to purchase
        boolean isPaidPack = pack.isPaidSticker();
        if (isPaidPack) {
            if (isPurchasedForStickerPack(pack)) {
                boolean isDownloaded = isDownloadStickerPack(pack);

                if (isDownloaded)
                    state = 2;
                else
                    state = 1;
            }
        } else {
            boolean isDownloaded = isDownloadStickerPack(pack);

            if (isDownloaded)
                state = 2;
            else
                state = 1;
        }
        return state;
    }

    /**
     * A key counts as old when it starts with one of three fixed prefixes, opening bracket
     * included, and ends with a closing bracket, e.g. "<ANIM-HipsterCat...>".
     */
    public boolean isOldSticker(String key) {
        if (key.startsWith("<ANIM-ChillyBear") && key.endsWith(">"))
            return true;

        if (key.startsWith("<ANIM-HipsterCat") && key.endsWith(">"))
            return true;

        if (key.startsWith("<ANIM-KungFuKoala") && key.endsWith(">"))
            return true;

        return false;
    }

    /**
     * Needs exactly stickers*2+1 entries in the pack folder: a pack with 12 stickers needs 25
     * files. A missing folder makes listFiles return null and so false, and any extra or missing
     * file also gives false.
     */
    public boolean isDownloadStickerPack(StickerPack pack) {
        String stickerFolder = mContext.getFilesDir().getAbsolutePath() + String.format("/STICKERPACK_LIVE/%s/", pack.packId);
        File imgFolder = new File(stickerFolder);

        File[] stickers = imgFolder.listFiles();

        // Each sticker has a png and a gif, plus one tab image
        if (stickers != null && stickers.length == pack.stickers.size() * 2 + 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves stickerKey to the front of the stored list and drops any earlier copy. Example: stored
     * "b,a,c" with key "a" keeps [b, c], puts a first, and List.toString gives "[a, b, c]";
     * trimming the brackets and deleting spaces stores "a,b,c". With this encoding a key
     * containing a comma splits into two entries and spaces inside a key are lost; the list has no
     * length cap.
     */
    public void setRecentSticker(String stickerKey) {
        // An empty key is ignored so the stored list never gains a blank entry.
        if (stickerKey.equals(""))
            return;

        ArrayList<String> recentListArray = new ArrayList<>();
        boolean contain = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext); // Set recent sticker
        String recentList = sharedPref.getString("recent_sticker", null);
        ArrayList<String> list;

        if (recentList == null) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<String>(Arrays.asList(recentList.split(",")));
        }

        for (int i = 0; i < list.size(); i++) {
            if (stickerKey.equals(list.get(i))) {
                contain = true;
            } else {
                recentListArray.add(list.get(i));
            }
        }

        if (contain)
            recentListArray.remove(stickerKey);

        recentListArray.add(0, stickerKey);
        String saveVal = recentListArray.toString();
        saveVal = saveVal.substring(1, saveVal.length() - 1);
        saveVal = saveVal.replaceAll(" ", "");
        sharedPref.edit().putString("recent_sticker", saveVal).apply();
    }

    /**
     * Purchase state is a boolean preference named purchased_<skuId>, false until
     * setPurchasedFlagForStickerPack writes it.
     */
    public boolean isPurchasedForStickerPack(StickerPack pack) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPref.getBoolean(String.format("purchased_%s", pack.skuId), false);
    }

    /**
     * Returns whatever GET last parsed; it does not load anything itself.
     */
    public JSONArray loadSticker() {
        return savedJsonData;
    }

    /**
     * Replaces the stored Context, starts the catalogue fetch in the background and returns true
     * at once, before any result; the fetched array reaches callers only through savedJsonData, so
     * getSavedStickPacks stays empty until the task has run.
     */
    public boolean prepareStickerPack(Context context) throws IOException {
        mContext = context;
        String url = context.getResources().getString(R.string.sticker_pack_url);

        new HttpAsyncTask(this).execute(new String[]{url});

        return true;
    }

    /**
     * Writes the flag read by isPurchasedForStickerPack; apply() commits the change
     * asynchronously.
     */
    public void setPurchasedFlagForStickerPack(StickerPack pack, boolean isPurchased) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(String.format("purchased_%s", pack.skuId), isPurchased);
        editor.apply();
    }

    public static class HttpAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Held weakly so a pending task does not keep the manager reachable; if it has been
         * collected the task returns an empty string without fetching.
         */
        public WeakReference<StickerManager> activityReference;

        public HttpAsyncTask(StickerManager stickerManager) {
            activityReference = new WeakReference<>(stickerManager);
        }

        @Override
        public String doInBackground(String... urls) {
            StickerManager stickerManager = activityReference.get();
            if (stickerManager == null)
                return "";

            // Errors are printed and turned into an empty string; the result that matters is the
            // savedJsonData that GET stores on the manager.
            try {
                return stickerManager.GET(urls[0]);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
    }

}
