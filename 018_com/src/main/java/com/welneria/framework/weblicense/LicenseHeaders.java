/*
 * Names shared by the license client and server: the HTTP headers carried on requests and
 * responses, and the path segments appended to the product base URL for starting, pinging and
 * stopping a session.
 */
package com.welneria.framework.weblicense;

public class LicenseHeaders {
    public static final String KEY_HEADER = "x-ejtl-key";
    public static final String SESSION_HEADER = "x-ejtl-session";
    public static final String PREV_HEADER = "x-ejtl-prev";
    public static final String RESPONSE_HEADER = "x-ejtl-response";
    public static final String SIGNATURE_HEADER = "x-ejtl-signature";
    public static final String USER_HEADER = "x-ejtl-user";
    public static final String TARGET_HEADER = "x-ejtl-target";

    public static final String PING_PATH = "ping";
    public static final String START_PATH = "start";
    public static final String STOP_PATH = "stop";
}
