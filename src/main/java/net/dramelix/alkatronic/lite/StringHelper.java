/*
 * Resolves string resources and fills the numbered placeholders {1}, {2} and so on in a template,
 * using given strings or other resolved resources. A null context or null argument array gives an
 * empty string instead of throwing.
 */
package net.dramelix.alkatronic.lite;

import android.content.Context;

public class StringHelper {

    public static String getSimpleString(Context context, int stringId) {
        if (context != null) {
            return context.getString(stringId);

        } else {
            return "";

        }
    }

    /**
     * Resolves each id first, then hands the results to the String[] overload, so
     * simpleStringIds[0] fills {1}.
     */
    public static String getString(Context context, int stringId, int[] simpleStringIds) {
        if (context != null && simpleStringIds != null) {
            String[] simpleStrings = new String[simpleStringIds.length];

            for (int t = 0; t < simpleStringIds.length; t++) {
                simpleStrings[t] = getSimpleString(context, simpleStringIds[t]);
            }

            return getString(context, stringId, simpleStrings);

        } else {
            return "";

        }
    }

    /**
     * Fills placeholders by position: the template "{1} of {2}" with {"3", "5"} gives "3 of 5".
     * Placeholders with no matching entry stay in the text.
     */
    public static String getString(Context context, int stringId, String[] simpleStrings) {
        if (context != null && simpleStrings != null) {
            String str = context.getString(stringId);

            for (int t = 0; t < simpleStrings.length; t++) {
                str = replaceAll("{" + (t + 1) + "}", simpleStrings[t], str);
            }

            return str;

        } else {
            return "";

        }
    }

    /**
     * Repeats until no occurrence of key remains in the result. newWord must not be null, because
     * String.replace throws on a null replacement.
     */
    private static String replaceAll(String key, String newWord, String source) {
        while (source.indexOf(key) >= 0) {
            source = source.replace(key, newWord);
        }

        return source;
    }

}
