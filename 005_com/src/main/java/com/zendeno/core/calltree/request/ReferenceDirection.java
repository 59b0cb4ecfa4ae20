/*
 * Lists three reference directions, each with a code, a localized label and a short lowercase
 * value. The short value serves as both toString and the lookup key for fromXmlValue, and the
 * label can be made plural on request.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.core.CoreMessages;

public enum ReferenceDirection {
    INCOMING(1, CoreMessages.getString("reference.direction.incoming.reference"), "incoming"),
    OUTGOING(2, CoreMessages.getString("reference.direction.outgoing.reference"), "outgoing"),
    MIXED(3, CoreMessages.getString("reference.direction.mixed"), "mixed");

    private final int code;
    private final String label;
    private final String xmlValue;

    private ReferenceDirection(int code, String label, String xmlValue) {
        this.code = code;
        this.label = label;
        this.xmlValue = xmlValue;
    }

    public String getXmlValue() {
        return xmlValue;
    }

    /**
     * Appends "s" to the localized label when plural is true.
     */
    public String getLabel(boolean plural) {
        return plural ? label + "s" : label;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the short value, so string conversion yields "incoming", "outgoing" or "mixed", not
     * the label.
     */
    @Override
    public String toString() {
        return xmlValue;
    }

    /**
     * Here an unknown or null value throws IllegalArgumentException instead of returning null, as
     * the other enums here do. For example, "mixed" gives MIXED.
     */
    public static ReferenceDirection fromXmlValue(String xmlValue) {
        for (ReferenceDirection referenceDirection : values()) {
            if (referenceDirection.getXmlValue().equals(xmlValue)) {
                return referenceDirection;
            }
        }
        throw new IllegalArgumentException("unknown xmlValue " + xmlValue);
    }
}
