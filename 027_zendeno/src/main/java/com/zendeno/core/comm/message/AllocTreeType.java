/*
 * Enumerates the three allocation tree collection modes, each pairing a numeric id with a display
 * text. fromId maps an id back to its constant, and toString returns the text.
 */
package com.zendeno.core.comm.message;

public enum AllocTreeType
{
    LIVE_ONLY(1, "Live objects"),
    LIVE_AND_GCED_WO_CLASS_RES(2, "Live and GCed objects without class-resolution"),
    LIVE_AND_GCED(3, "Live and GCed objects");

    private int id;
    private String description;
    
    /**
     * Searches the constants one by one. An id outside 1 to 3, e.g. 4, finds no match and raises
     * AssertionError rather than returning null.
     */
    public static AllocTreeType fromId(int id)
    {
        for (AllocTreeType allocTreeType : AllocTreeType.values())
        {
            if (allocTreeType.getId() == id)
                return allocTreeType;
        }

        throw new AssertionError("no alloc tree collection type with id " + id + " found");
    }

    private AllocTreeType(int id, String description)
    {
        this.id = id;
        this.description = description;
    }

    public int getId()
    {
        return id;
    }
    
    @Override
    public String toString()
    {
        return description;
    }
    
}
