/*
 * Enumerates three allocation collection modes with ids 1 to 3 and display labels, and fromId
 * turns a received id back into a constant.
 */
package com.zendeno.core.comm.messages;

public enum AllocationCollectionType {

    LIVE_ONLY(1, "Live objects"),
    LIVE_AND_GCED_WO_CLASS_RES(2, "Live and GCed objects without class-resolution"),
    LIVE_AND_GCED(3, "Live and GCed objects");

    public static AllocationCollectionType fromId(int id) {
        AllocationCollectionType[] values = values();
        for (int i = 0; i < values.length; i++) {
            AllocationCollectionType t = values[i];
            if (t.getId() == id) {
                return t;
            }
        }
        // Unlike the codec enums' lookups, an unknown id such as 0 or 4 throws AssertionError
        // rather than returning null.
        throw new AssertionError("no alloc tree collection type with id " + id + " found");
    }

    private int id;
    private String label;

    AllocationCollectionType(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String toString() {
        return this.label;
    }

}
