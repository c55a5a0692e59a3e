/*
 * Answers whether the device runs at least a given Android API level. Each method compares
 * Build.VERSION.SDK_INT with one VERSION_CODES constant using >=, so a newer release also returns
 * true.
 */
package com.quametro.util;

import android.os.Build;

/**
 * Checks of the running Android version.
 */
public final class VersionUtils {

    /**
     * Private constructor, because the class holds only static checks.
     */
    private VersionUtils() {
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean hasQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
