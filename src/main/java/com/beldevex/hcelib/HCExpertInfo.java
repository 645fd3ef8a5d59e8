/*
 * Holds process-wide request settings in static fields: the URL suffix, request encoding, a key
 * threshold, and optional custom header and body maps. Static accessors read and replace them.
 */
package com.beldevex.hcelib;

import java.util.Map;

public class HCExpertInfo {
    /**
     * Starts empty. addUrlSuffix replaces rather than appends, so after adding "a" and then "b"
     * the suffix is "b".
     */
    private static String urlSuffix = "";
    private static RequestType requestType = RequestType.JSON;
    private static int keyThreshold = 3;
    /**
     * Both maps stay null until set, so readers must handle null.
     */
    private static Map customHeader;
    private static Map customBody;

    public static int getKeyThreshold() {
        return keyThreshold;
    }

    public static void setKeyThreshold(int threshold) {
        keyThreshold = threshold;
    }

    public static String getUrlSuffix() {
        return urlSuffix;
    }

    public static void addUrlSuffix(String suffix) {
        urlSuffix = suffix;
    }


    public static Map getCustomHeader() {
        return customHeader;
    }

    public static void setCustomHeader(Map cHeader) {
        customHeader = cHeader;
    }

    public static Map getCustomBody() {
        return customBody;
    }

    public static void addCustomBody(Map cBody) {
        customBody = cBody;
    }

    public static RequestType getRequestType() {
        return requestType;
    }

    public static void setRequestType(RequestType rType) {
        requestType = rType;
    }

}
