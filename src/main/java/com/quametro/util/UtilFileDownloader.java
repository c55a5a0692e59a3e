/*
 * Background task that streams an HTTP GET from m_strUrl into m_file, then tells a listener on the
 * main thread. The task's execute arguments are ignored; the URL and target file come from the
 * constructor. The listener must be set with SetDownloadFinishedListener before the task finishes,
 * since onPostExecute calls it without a check. Success and failure both end with a null result.
 */
package com.quametro.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UtilFileDownloader extends AsyncTask<Object, Object, Object> {

    public DownloadFinishedListener m_listenerDownloadFinished;
    public String m_strUrl;
    public File m_file;

    public UtilFileDownloader(String strUrl, File file) {
        this.m_strUrl = strUrl;
        this.m_file = file;
    }

    public void SetDownloadFinishedListener(DownloadFinishedListener listenerDownloadFinished) {
        m_listenerDownloadFinished = listenerDownloadFinished;
    }

    @Override
    public Object doInBackground(Object... urls) {
        int count;
        byte data[] = new byte[8192];
        // Any existing file is deleted first, so a failed download leaves an empty file or no
        // file.
        if (m_file.exists()) {
            m_file.delete();
        }
        FileOutputStream fos = null;
        URL urlDownload = null;
        try {
            // The target file is created before the URL is parsed, so a malformed URL still leaves
            // an empty file behind.
            m_file.createNewFile();
            fos = new FileOutputStream(m_file);
            try {
                urlDownload = new URL(m_strUrl);
            } catch (Exception e) {
                // The output stream is already open here, so it is closed before returning on a
                // bad URL.
                fos.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        HttpURLConnection urlConnection = null;
        InputStream ip = null;
        try {
            urlConnection = (HttpURLConnection) urlDownload.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            ip = urlConnection.getInputStream();
            // A write error ends the download like any other failure.
            while ((count = ip.read(data)) > 0) {
                fos.write(data, 0, count);
            }
            ip.close();
            fos.close();
            urlConnection.disconnect();
        } catch (Exception e) {
            try {
                if (ip != null) {
                    ip.close();
                }
            } catch (IOException ignored) {
            }
            try {
                fos.close();
            } catch (IOException ignored) {
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Any connection or read failure deletes the partly written file, so only a completed
            // download stays on disk.
            m_file.delete();

            return null;
        }

        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        // Runs on the main thread after every normal finish, success or not; the listener cannot
        // tell which, short of checking the file.
        m_listenerDownloadFinished.OnDownloadFinished();
    }

    public interface DownloadFinishedListener {
        public void OnDownloadFinished();
    }
}
