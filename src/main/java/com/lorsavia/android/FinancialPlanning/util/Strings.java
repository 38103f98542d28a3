/*
 * Static string helpers in which null counts as empty.
 */
package com.lorsavia.android.FinancialPlanning.util;

import android.util.Patterns;

public class Strings {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isValidEmail(String email) {
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns the first non-empty argument, so (null, "", "b", "c") gives "b"; with no arguments,
     * or only empty ones, it returns null.
     */
    public static String preferredUrl(String... urls) {
        for (String url : urls) {
            if (!isEmpty(url)) {
                return url;
            }
        }
        return null;
    }
}
