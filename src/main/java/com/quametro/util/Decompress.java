package com.quametro.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Unpacks a zip archive into a folder, and packs one file into a zip archive.
 */
public class Decompress {

    private final File zipFile;
    private final String location;

    /** Unpacks zipFile into the folder location (created if missing). */
    public Decompress(Context context, File zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    /** Extracts every entry, keeping the archive's folders; errors are logged and end the run. */
    public void unzip() {
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            byte[] buffer = new byte[8192];
            String base = new File(location).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(location, entry.getName());
                if (!target.getCanonicalPath().startsWith(base)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int count;
                    while ((count = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                zin.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes src into a new zip archive dest as the single entry entryName; false on failure. */
    public static boolean zip(File src, File dest, String entryName) {
        try (InputStream in = new FileInputStream(src);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest))) {
            out.putNextEntry(new ZipEntry(entryName));
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.closeEntry();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
