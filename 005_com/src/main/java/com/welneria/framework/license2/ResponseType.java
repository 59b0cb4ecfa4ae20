/*
 * String codes for response kinds, mapped back to constants by fromValue.
 */
package com.welneria.framework.license2;

public enum ResponseType {
    ADDED("added"), UNKNOWN_KEY("unknown_key"), CAPACITY_REACHED("capacity_reached"), PINGED("pinged"), KICKED("kicked"), REDIRECTION("redir"),
    CHECKED("checked"), UNKNOWN("unknown"), FORBIDDEN_IP("forbidden_ip"), CUSTOM_ERROR("custom_error");

    private final String value;
    private static final ResponseType[] VALUES = ResponseType.values();

    ResponseType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans the cached values() array. An unmatched or null value returns UNKNOWN: "redir" gives
     * REDIRECTION, while "foo" gives UNKNOWN.
     */
    public static ResponseType fromValue(String value) {
        for (ResponseType responseType : VALUES) {
            if (responseType.value.equals(value)) {
                return responseType;
            }
        }
        return ResponseType.UNKNOWN;
    }
}
