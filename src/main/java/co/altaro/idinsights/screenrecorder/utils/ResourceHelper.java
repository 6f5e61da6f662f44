package co.altaro.idinsights.screenrecorder.utils;

import android.content.Context;

/**
 * Turns an attribute value into a typed value. "@type/name" (or "@package:type/name") is looked
 * up as a resource of this app; anything else is taken as a literal. A null value gives the
 * default; a reference to a missing resource or a malformed literal throws.
 */
public class ResourceHelper {

    public static int get(Context context, String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value.startsWith("@")) {
            return context.getResources().getInteger(id(context, value));
        }
        return Integer.parseInt(value.trim());
    }

    public static boolean get(Context context, String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value.startsWith("@")) {
            return context.getResources().getBoolean(id(context, value));
        }
        return Boolean.parseBoolean(value.trim());
    }

    public static String get(Context context, String value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value.startsWith("@")) {
            return context.getResources().getString(id(context, value));
        }
        return value;
    }

    public static CharSequence get(Context context, String value, CharSequence defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value.startsWith("@")) {
            return context.getResources().getText(id(context, value));
        }
        return value;
    }

    // "@string/title" -> the id of R.string.title; 0 when there is no such resource
    private static int id(Context context, String reference) {
        return context.getResources().getIdentifier(reference.substring(1), null, context.getPackageName());
    }
}
