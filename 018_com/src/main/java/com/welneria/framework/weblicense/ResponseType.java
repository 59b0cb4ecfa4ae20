/*
 * Maps the response-type strings sent by the license server to constants, with a catch-all for
 * anything unrecognised.
 */
package com.welneria.framework.weblicense;

public enum ResponseType {
    ADDED("added"),
    UNKNOWN_KEY("unknown_key"),
    CAPACITY_REACHED("capacity_reached"),
    PINGED("pinged"),
    REDIRECTION("redir"),
    // used for unknown responses
    UNKNOWN("unknown");

    private final String value;

    ResponseType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * values() returns a new array on every call, so it is cached once for lookups.
     */
    private static final ResponseType VALUES[] = values();

    /**
     * Linear search by exact match. Any string without a match, including null, yields UNKNOWN.
     */
    public static ResponseType fromValue(String value) {
        for (ResponseType responseType : VALUES) {
            if (responseType.value.equals(value)) {
                return responseType;
            }
        }
        return UNKNOWN;
    }
}
