/*
 * Keeps three process-wide maps keyed by phone number: contacts with their WeLikeUser data, and
 * two FriendInfo maps for incoming and outgoing requests. The contact map is written with Kryo to
 * contactwelike.cache in the app files directory as alternating key and value records, and
 * loadCacheInfo reads it back. The request maps are only written, to requests.cache and
 * requested.cache. The methods that change a map lock on that map. Keys are given a leading "+" on
 * the lookup, update and remove paths, while maps passed to the savers are stored with their keys
 * as given.
 */
package com.quametro.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.quametro.connect.WeLikeUser;
import com.quametro.models.FriendInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContactsCacheManager {
    /**
     * Callers of loadCacheInfo receive this same map object, and the methods below that touch it
     * lock on it.
     */
    public final static Map<String, WeLikeUser> contactsStatus = new HashMap<>();
    public final static Map<String,FriendInfo> requestsStatus = new HashMap<>();
    public final static Map<String,FriendInfo> requestedStatus = new HashMap<>();

    /**
     * Adds the "+" prefix before looking up, so "4412" and "+4412" match the same entry. Returns
     * true if the number is in either request map.
     */
    public static boolean existOnUnknowList(String phone) {
        if (!phone.startsWith("+")) phone = "+" + phone;
        boolean flag = requestsStatus.size() > 0 && requestsStatus.containsKey(phone);
        flag = flag || (requestedStatus.size() > 0 && requestedStatus.containsKey(phone));
        return flag;
    }

    /**
     * With force false nothing is read and the current in-memory map is returned. With force true
     * the map is cleared and refilled from the file. If the file cannot be opened, the error is
     * caught before the clear, so the old contents stay.
     */
    public static Map<String,WeLikeUser> loadCacheInfo(Context context, boolean force) {
        if (force) {
            String fileName = context.getFilesDir() + "/contactwelike.cache";
            Kryo kryo = new Kryo();
            synchronized (contactsStatus) {
                try {
                    Input input = new Input(new FileInputStream(fileName));
                    contactsStatus.clear();
                    // read key/value pairs until the first missing or unreadable entry
                    while (true) {
                        String tel = null;
                        WeLikeUser info = null;
                        try {
                            tel = kryo.readObject(input, String.class);
                        } catch (Exception e) {
                            break;
                        }
                        try {
                            if (tel == null) break;
                            info = kryo.readObject(input, WeLikeUser.class);
                        } catch (Exception e) {
                            break;
                        }
                        if (info == null) break;
                        // Entries read before a failure are kept, so a truncated file produces a
                        // partial map rather than an empty one.
                        contactsStatus.put(tel, info);
                    }
                    input.close();
                } catch (Exception e) {
                }
            }
        }
        return contactsStatus;
    }

    /**
     * Returns the live in-memory map; the context and force parameters are not used and
     * requested.cache is not read.
     */
    public static Map<String,FriendInfo> loadRequestedInfo(Context context, boolean force) {
        synchronized (requestedStatus) {
            return requestedStatus;
        }
    }

    public static Map<String,FriendInfo> loadRequestsInfo(Context context, boolean force) {
        synchronized (requestsStatus) {
            return requestsStatus;
        }
    }

    /**
     * A null or empty number is ignored, and so is any call while the map is empty. Otherwise "+"
     * is added first, so both written forms of a number remove the same key.
     */
    public static void removeCacheInfo(String tel) {
        synchronized (contactsStatus) {
            if (TextUtils.isEmpty(tel) || contactsStatus.size() == 0) return;
            if (!tel.startsWith("+")) tel = "+" + tel;
            contactsStatus.remove(tel);
        }
    }

    /**
     * Replaces the in-memory request map with the entries of infoMap, then rewrites requests.cache
     * as key-then-value records, the same layout loadCacheInfo reads for contacts. A null or empty
     * map clears memory and deletes the file instead. Entries with null values are skipped, and
     * write errors for a single entry are swallowed so the remaining entries still get written.
     */
    public static void savRequestsInfo(Context context, Map<String,FriendInfo> infoMap) {
        String fileName = context.getFilesDir() + "/requests.cache";
        try {
            Kryo kryo = new Kryo();
            synchronized (requestsStatus) {
                requestsStatus.clear();
                if (infoMap != null && infoMap.size() > 0) {
                    requestsStatus.putAll(infoMap);
                    Output output = new Output(new FileOutputStream(fileName));
                    for (String tel : infoMap.keySet()) {
                        FriendInfo info = infoMap.get(tel);
                        if (info == null) continue;
                        try {
                            kryo.writeObject(output, tel);
                            kryo.writeObject(output, info);
                        } catch (Exception e) {
                        }
                    }
                    output.close();
                } else {
                    File file = new File(fileName);
                    file.delete();
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Writes the current contact map as it stands. An empty map returns early and leaves any
     * existing file untouched, unlike the request savers, which delete their file.
     */
    public static void saveCache(Context context) {
        String fileName = context.getFilesDir() + "/contactwelike.cache";
        synchronized (contactsStatus) {
            try {
                Kryo kryo = new Kryo();
                if (contactsStatus.size() <= 0) return;
                Output output = new Output(new FileOutputStream(fileName));
                Iterator<String> iterator = contactsStatus.keySet().iterator();
                while (iterator.hasNext()) {
                    String tel = iterator.next();
                    WeLikeUser userInfo = contactsStatus.get(tel);
                    if (userInfo == null) continue;
                    try {
                        kryo.writeObject(output, tel);
                        kryo.writeObject(output, userInfo);
                    } catch (Exception e) {
                    }
                }
                output.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Replaces the contact map with the entries of infoMap and writes them to the same file that
     * saveCache uses. With null or empty input, memory is cleared but the file is kept, so a later
     * loadCacheInfo(context, true) brings the old contacts back.
     */
    public static void saveCacheWithInfo(Context context, Map<String,WeLikeUser> infoMap) {
        String fileName = context.getFilesDir() + "/contactwelike.cache";
        try {
            Kryo kryo = new Kryo();
            synchronized (contactsStatus) {
                contactsStatus.clear();
                if (infoMap == null || infoMap.size() <= 0) return;
                contactsStatus.putAll(infoMap);
                Output output = new Output(new FileOutputStream(fileName));
                Iterator<String> iterator = infoMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String tel = iterator.next();
                    WeLikeUser userInfo = infoMap.get(tel);
                    if (userInfo == null) continue;
                    try {
                        kryo.writeObject(output, tel);
                        kryo.writeObject(output, userInfo);
                    } catch (Exception e) {
                    }
                }
                output.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Mirrors savRequestsInfo for outgoing requests, using requested.cache and the requestedStatus
     * map.
     */
    public static void saveRequestedInfo(Context context, Map<String,FriendInfo> infoMap) {
        String fileName = context.getFilesDir() + "/requested.cache";
        try {
            Kryo kryo = new Kryo();
            synchronized (requestedStatus) {
                requestedStatus.clear();
                if (infoMap != null && infoMap.size() > 0) {
                    requestedStatus.putAll(infoMap);
                    Output output = new Output(new FileOutputStream(fileName));
                    for (String tel : infoMap.keySet()) {
                        FriendInfo info = infoMap.get(tel);
                        if (info == null) continue;
                        try {
                            kryo.writeObject(output, tel);
                            kryo.writeObject(output, info);
                        } catch (Exception e) {
                        }
                    }
                    output.close();
                } else {
                    File file = new File(fileName);
                    file.delete();
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Does nothing while the map is empty, so updates made before the cache has been loaded or
     * filled are dropped. Otherwise it adds or replaces the entry under the "+"-prefixed number.
     * The change is in memory only; saveCache or saveWeLikeTask writes it to disk.
     */
    public static void updateCacheInfo(String tel, WeLikeUser userInfo) {
        if (TextUtils.isEmpty(tel) || userInfo == null) return;
        synchronized (contactsStatus) {
            if (contactsStatus.size() == 0) return;
            if (!tel.startsWith("+")) tel = "+" + tel;
            contactsStatus.put(tel, userInfo);
        }
    }

    /**
     * Runs saveCache off the main thread. The held context is used only to find the files
     * directory.
     */
    public static class saveWeLikeTask extends AsyncTask<Void,Void,Void> {
        @SuppressLint("StaticFieldLeak")
        public Context context;

        public saveWeLikeTask(Context context) {
            this.context = context;
        }

        public Void doInBackground(final Void... params) {
            saveCache(context);
            return null;
        }
    }
}
