/*
 * Maps the response codes sent by the license server to enum constants; fromCode matches the exact
 * string and returns UNKNOWN for unrecognised or null codes instead of failing.
 */
package com.welneria.framework.license.web;

public enum ResponseCode {
    ADDED("added"),
    UNKNOWN_KEY("unknown_key"),
    CAPACITY_REACHED("capacity_reached"),
    PINGED("pinged"),
    KICKED("kicked"),
    REDIRECTION("redir"),
    CHECKED("checked"),
    UNKNOWN("unknown"),
    FORBIDDEN_IP("forbidden_ip"),
    CUSTOM_ERROR("custom_error");

    private final String code;

    ResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Cached once so fromCode does not copy the array on every lookup.
     */
    private static final ResponseCode[] VALUES = values();

    public static ResponseCode fromCode(String code) {
        for (ResponseCode r : VALUES) {
            if(r.code.equals(code)) {
                return r;
            }
        }
        return UNKNOWN;
    }
}
