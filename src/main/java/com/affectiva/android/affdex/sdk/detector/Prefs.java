/*
 * Stores typed key-value settings in the private SharedPreferences file AffdexPrefs, obtained from
 * the application context, and the injection graph hands out one shared instance. Writes use
 * apply(), so they commit in the background, while reads return the caller's default when the key
 * is absent.
 */
package com.affectiva.android.affdex.sdk.detector;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class Prefs {
    /**
     * Preferences file name.
     */
    public static final String PREFS_FILE_NAME = "AffdexPrefs";

    private final SharedPreferences prefs;
    private final Context appContext;

    @Inject
    public Prefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Kept as given rather than as the application context, and used only to resolve string
        // resources.
        appContext = context;
    }

    public void setInt(@NonNull String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(@NonNull String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setBoolean(@NonNull String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(@NonNull String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setFloat(@NonNull String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public float getFloat(@NonNull String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    public void setDouble(@NonNull String key, double value) {
        // SharedPreferences has no double type, so the raw bits are stored as a long; getDouble
        // reverses this exactly, e.g. 0.5 round-trips unchanged.
        prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public double getDouble(@NonNull String key, double defValue) {
        // The contains check decides when the default applies, so the 0 passed to getLong below is
        // never returned for a missing key.
        if (!prefs.contains(key)) {
            return defValue;
        }
        return Double.longBitsToDouble(prefs.getLong(key, 0));
    }

    public void setLong(@NonNull String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public long getLong(@NonNull String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void setString(@NonNull String key, @NonNull String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(@NonNull String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * Both ids are resolved through the stored context before the lookup.
     */
    public String getString(@StringRes int keyId, int defValueId) {
        return getString(appContext.getString(keyId), appContext.getString(defValueId));
    }
}
