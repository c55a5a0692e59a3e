/*
 * Keeps VCards in memory keyed by JID, each entry expiring a day after it was stored, and writes
 * that map to one Kryo-serialized file in the app's files directory. setVCard stamps each entry's
 * "lastTime" field. getVCard reads that stamp back and drops stale entries when they are looked
 * up. loadVCard and saveVCard use the same key-then-VCard sequence, and the two AsyncTask
 * subclasses run them off the calling thread.
 */
package com.quametro.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class VCardCacheManager {

    /**
     * Every method here locks on the map itself before using it, so outside code touching it
     * directly should do the same.
     */
    public static final Map<String, VCard> vCardHashMap = new HashMap<>();

    /**
     * Returns null for an empty JID, an unknown JID, an entry with no "lastTime" stamp, or an
     * expired entry. The last two are also removed from the map.
     */
    public static VCard getVCard(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }

        synchronized (vCardHashMap) {
            if (!vCardHashMap.containsKey(jid)) {
                return null;
            }

            VCard result = vCardHashMap.get(jid);
            String lastTime = result.getField("lastTime");
            if (TextUtils.isEmpty(lastTime)) {
                vCardHashMap.remove(jid);
                return null;
            }

            // cached entries expire one day after they were stored
            long lastVal = Long.valueOf(lastTime);
            // For example, an entry stamped 1,000 is still returned at 86,400,999 and is dropped
            // from 86,401,000 on.
            if (System.currentTimeMillis() >= lastVal + 86400000L) {
                vCardHashMap.remove(jid);
                return null;
            }

            return result;
        }
    }

    /**
     * Replaces the map's contents with what the file holds. If the file can't be opened, the map
     * stays as it was, because clear runs only after the stream opens. Pairs read before a bad one
     * are kept.
     */
    public static void loadVCard(Context context) {
        synchronized (vCardHashMap) {
            String file = context.getFilesDir() + "/vcard.cache";
            Kryo kryo = new Kryo();
            Input input;

            try {
                input = new Input(new FileInputStream(file));
                vCardHashMap.clear();
            } catch (Exception e) {
                return;
            }

            // the file holds key/vCard pairs; reading stops at the first pair that can't be read
            while (true) {
                try {
                    String jid = null;
                    try {
                        jid = kryo.readObject(input, String.class);
                    } catch (Exception e) {}

                    // A null key means the end of the file or an unreadable record.
                    if (jid == null) {
                        break;
                    }

                    VCard val = null;
                    try {
                        val = kryo.readObject(input, VCard.class);
                    } catch (Exception e) {}

                    if (val != null) {
                        vCardHashMap.put(jid, val);
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }

            try {
                input.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Overwrites the cache file with every non-null entry, each written as its key followed by its
     * VCard, the order loadVCard reads back. Expired entries are written too; getVCard drops them
     * on the next lookup.
     */
    public static synchronized void saveVCard(Context context) {
        synchronized (vCardHashMap) {
            String file = context.getFilesDir() + "/vcard.cache";
            Kryo kryo;
            Output output;

            try {
                kryo = new Kryo();
                output = new Output(new FileOutputStream(file));
            } catch (IOException e) {
                return;
            }

            for (String key : vCardHashMap.keySet()) {
                VCard val = vCardHashMap.get(key);
                if (val == null) {
                    continue;
                }

                try {
                    kryo.writeObject(output, key);
                    kryo.writeObject(output, val);
                } catch (Exception e) {
                    continue;
                }
            }

            output.close();
        }
    }

    /**
     * Ignores an empty JID or a null VCard. It writes the current time into the VCard's own
     * "lastTime" field, so the passed object is changed and its one-day lifetime starts at this
     * call.
     */
    public static void setVCard(String jid, VCard vCard) {
        synchronized (vCardHashMap) {
            if (!TextUtils.isEmpty(jid) && vCard != null) {
                vCard.setField("lastTime", String.valueOf(System.currentTimeMillis()));
                vCardHashMap.put(jid, vCard);
            }
        }
    }

    /**
     * Runs loadVCard on AsyncTask's background thread; the context is used to find the files
     * directory.
     */
    @SuppressLint("StaticFieldLeak")
    public static class loadVCardTask extends AsyncTask<Void, Void, Void> {
        public Context context;

        public loadVCardTask(Context con) {
            context = con;
        }

        @Override
        public Void doInBackground(Void... params) {
            loadVCard(context);
            return null;
        }
    }

    /**
     * Runs saveVCard on a background thread, which is how setAppRunningStatus(false) triggers a
     * save.
     */
    @SuppressLint("StaticFieldLeak")
    public static class saveVCardTask extends AsyncTask<Void, Void, Void> {
        public Context context;

        public saveVCardTask(Context con) {
            context = con;
        }

        @Override
        public Void doInBackground(Void... params) {
            saveVCard(context);
            return null;
        }
    }
}
