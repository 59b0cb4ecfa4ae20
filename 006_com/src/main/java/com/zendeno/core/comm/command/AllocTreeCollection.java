/*
 * Lists three allocation-tree collection choices, each with a numeric wire id and a display name
 * returned by toString.
 */
package com.zendeno.core.comm.command;

public enum AllocTreeCollection {
    LIVE_ONLY(1, "Live objects"),
    LIVE_AND_GCED_WO_CLASS_RES(2, "Live and GCed objects without class-resolution"),
    LIVE_AND_GCED(3, "Live and GCed objects");

    private int id;
    private String displayName;

    /**
     * Scans the constants linearly; an id outside 1 to 3 throws AssertionError instead of
     * returning null.
     */
    public static AllocTreeCollection fromId(int id) {
        for (AllocTreeCollection collection : values()) {
            if (collection.getId() == id) {
                return collection;
            }
        }
        throw new AssertionError("no alloc tree collection type with id " + id + " found");
    }

    AllocTreeCollection(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
