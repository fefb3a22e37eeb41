/*
 * Reads the two cache switches from the app's default shared preferences on every call. A change
 * in the settings therefore applies from the next call, with no listener or cached copy to
 * refresh.
 */
package com.melnedex.pbdsmguiyw;

import android.support.v7.preference.PreferenceManager;

/**
 * The two cache settings, read from the default shared preferences.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /**
     * Whether downloaded files are kept and downloads and deletes are allowed. On by default.
     */
    public static boolean isCacheEnabled() {
        // A key that was never written gives the default, so a fresh install has caching on and
        // auto-download off.
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext())
                .getBoolean("cache_enabled", true);
    }

    /**
     * Whether items left QUEUED are sent to download again. Off by default.
     */
    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext())
                .getBoolean("auto_download_enabled", false);
    }
}
