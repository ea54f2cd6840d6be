/*
 * Escapes one value so it cannot break a query string apart: "a b&c" becomes "a+b%26c", and
 * non-ASCII text becomes its UTF-8 bytes in percent form.
 */
package com.calnovan.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUtils {

    /**
     * UTF-8 form encoding of one query value; null gives "".
     */
    public static String encodeUrl(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }
}
