package co.altaro.idinsights.screenrecorder.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Helpers to read attribute values stored in an XML file
 */
public class XmlHelper {

    /**
     * Reads an attribute of the current XML element, resolving resource references
     *
     * @param context      {@link android.content.Context}.
     * @param parser       {@link org.xmlpull.v1.XmlPullParser}.
     * @param namespace    Namespace of an attribute fetched from the XML file. If namespace is
     *                     null, fetch values with empty namespaces. Otherwise, only fetch
     *                     values with namespaces matching <code>namespace</code>
     * @param name         Name of the attribute fetched from the XML element
     * @param defaultValue Default fallback value if value is missing or can't be cast to
     *                     resource.
     * @return Value of attribute <code>name</code>
     */
    public static final int getAttribute(@NonNull Context context,
                                         @NonNull XmlPullParser parser,
                                         String namespace,
                                         String name,
                                         int defaultValue) {
        // Any exception from reading or resolving the attribute is caught, so callers always get a
        // value and never see a failure.
        try {
            // getAttributeValue returns null when the element has no attribute with this namespace
            // and name. What happens then is up to ResourceHelper.get; if it throws, the default
            // below is used.
            return ResourceHelper.get(context, parser.getAttributeValue(namespace, name), defaultValue);
        } catch (Exception e) {
            // This swallows every exception type, including unchecked ones, so a bad resource
            // reference looks the same as a missing attribute.
            return defaultValue;
        }
    }

    /**
     * Reads an attribute of the current XML element, resolving resource references
     *
     * @param context      {@link android.content.Context}.
     * @param parser       {@link org.xmlpull.v1.XmlPullParser}.
     * @param namespace    Namespace of an attribute fetched from the XML file. If namespace is
     *                     null, fetch values with empty namespaces. Otherwise, only fetch
     *                     values with namespaces matching <code>namespace</code>.
     * @param name         Name of the attribute fetched from the XML element.
     * @param defaultValue Default fallback value if value is missing or can't be cast to
     *                     resource.
     * @return Value of attribute <code>name</code>
     */
    public static final boolean getAttribute(@NonNull Context context,
                                             @NonNull XmlPullParser parser,
                                             String namespace,
                                             String name,
                                             boolean defaultValue) {
        // Same lookup as the int overload. The boolean result comes from ResourceHelper.get, not
        // from parsing here.
        try {
            return ResourceHelper.get(context, parser.getAttributeValue(namespace, name), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Reads an attribute of the current XML element, resolving resource references
     *
     * @param context      {@link android.content.Context}.
     * @param parser       {@link org.xmlpull.v1.XmlPullParser}.
     * @param namespace    Namespace of an attribute fetched from the XML file. If namespace is
     *                     null, fetch values with empty namespaces. Otherwise, only fetch
     *                     values with namespaces matching <code>namespace</code>
     * @param name         Name of the attribute fetched from the XML element.
     * @param defaultValue Default fallback value if value is missing or can't be cast to
     *                     resource.
     * @return Value of attribute <code>name</code>
     */
    public static final String getAttribute(@NonNull Context context,
                                            @NonNull XmlPullParser parser,
                                            String namespace,
                                            String name,
                                            String defaultValue) {
        // The array overloads reuse this String overload to fetch the raw text before splitting
        // it.
        try {
            return ResourceHelper.get(context, parser.getAttributeValue(namespace, name), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Reads an attribute of the current XML element, resolving resource references
     *
     * @param context      {@link android.content.Context}.
     * @param parser       {@link org.xmlpull.v1.XmlPullParser}.
     * @param namespace    Namespace of an attribute fetched from the XML file. If namespace is
     *                     null, fetch values with empty namespaces. Otherwise, only fetch
     *                     values with namespaces matching <code>namespace</code>
     * @param name         Name of the attribute fetched from the XML element.
     * @param defaultValue Default fallback value if value is missing or can't be cast to
     *                     resource.
     * @return Value of attribute <code>name</code>
     */
    public static final CharSequence getAttribute(@NonNull Context context,
                                                  @NonNull XmlPullParser parser,
                                                  String namespace,
                                                  String name,
                                                  CharSequence defaultValue) {
        // Resolution goes through ResourceHelper.get with a CharSequence default, so the String
        // overload above is not used here.
        try {
            return ResourceHelper.get(context, parser.getAttributeValue(namespace, name), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Reads a comma-separated attribute of the current XML element as an int array
     *
     * @param context      {@link android.content.Context}.
     * @param parser       {@link org.xmlpull.v1.XmlPullParser}.
     * @param namespace    Namespace of an attribute fetched from the XML file. If namespace is
     *                     null, fetch values with empty namespaces. Otherwise, only fetch
     *                     values with namespaces matching <code>namespace</code>
     * @param name         Name of the attribute fetched from the XML element.
     * @param defaultValue Default fallback value if value is missing or no entry can be
     *                     resolved.
     * @return Values of attribute <code>name</code>
     */
    public static final int[] getAttribute(@NonNull Context context,
                                           @NonNull XmlPullParser parser,
                                           String namespace,
                                           String name,
                                           int[] defaultValue) {
        // The raw text is read with an empty default, so a missing or unresolvable attribute takes
        // the isEmpty branch below.
        String raw = XmlHelper.getAttribute(context, parser, namespace, name, "");
        // TextUtils.isEmpty is true for both null and "", so either case returns defaultValue.
        if (!TextUtils.isEmpty(raw)) {
            // Parts are not trimmed, so " 2" in "1, 2" reaches ResourceHelper with its space.
            // split drops trailing empty parts but keeps inner ones: "1,,2" gives three parts, and
            // "1,2," gives two.
            String[] parts = raw.split(",");
            List<Integer> values = new ArrayList<>();
            for (String part : parts) {
                try {
                    // Each part is resolved on its own with a fallback of 0. A part that throws is
                    // dropped, so the result can be shorter than the list. For example, "1,x,3"
                    // may give [1, 3].
                    values.add(ResourceHelper.get(context, part, 0));
                } catch (Exception e) {
                    // skip entries that can't be resolved
                }
            }
            // The default is returned only when no part resolved. If at least one part resolved,
            // the partial array is returned.
            if (values.size() > 0) {
                int[] primatives = new int[values.size()];
                int index = 0;
                for (int value : values) {
                    primatives[index++] = value;
                }
                return primatives;
            }
        }
        return defaultValue;
    }

    /**
     * Reads a comma-separated attribute of the current XML element as a boolean array
     *
     * @param context      {@link android.content.Context}.
     * @param parser       {@link org.xmlpull.v1.XmlPullParser}.
     * @param namespace    Namespace of an attribute fetched from the XML file. If namespace is
     *                     null, fetch values with empty namespaces. Otherwise, only fetch
     *                     values with namespaces matching <code>namespace</code>
     * @param name         Name of the attribute fetched from the XML element.
     * @param defaultValue Default fallback value if value is missing or no entry can be
     *                     resolved.
     * @return Values of attribute <code>name</code>
     */
    public static final boolean[] getAttribute(@NonNull Context context,
                                               @NonNull XmlPullParser parser,
                                               String namespace,
                                               String name,
                                               boolean[] defaultValue) {
        // Same splitting and skipping rules as the int[] overload, with a fallback of false for
        // each part.
        String raw = XmlHelper.getAttribute(context, parser, namespace, name, "");
        if (!TextUtils.isEmpty(raw)) {
            String[] parts = raw.split(",");
            List<Boolean> values = new ArrayList<>();
            for (String part : parts) {
                try {
                    values.add(ResourceHelper.get(context, part, false));
                } catch (Exception e) {
                    // skip entries that can't be resolved
                }
            }
            // A non-empty partial result wins over defaultValue.
            if (values.size() > 0) {
                boolean[] primatives = new boolean[values.size()];
                int index = 0;
                for (boolean value : values) {
                    primatives[index++] = value;
                }
                return primatives;
            }
        }
        return defaultValue;
    }

}
