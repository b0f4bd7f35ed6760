/*
 * Wraps the app's private SharedPreferences file of a given name; apply() updates memory at once
 * and writes to disk in the background.
 */
package core.dashcam.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import common.util.AppHolder;

/**
 * A named prefs file whose writes are applied at once.
 */
public class Prefs {

    private final SharedPreferences prefs;

    private Prefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Each call makes a new wrapper and needs AppHolder set first.
     */
    public static Prefs get(String fileName) {
        return new Prefs(AppHolder.getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE));
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
