/*
 * Names the two method recording modes with their wire ids and whether each uses dynamic
 * instrumentation. fromId turns a received id into a constant.
 */
package com.zendeno.core.comm.message;

public enum RecordingType
{
    DYNAMIC_INSTRUMENTATION(1, "Dynamic Instrumentation", true),
    SAMPLING(3, "Sampling", false);

    private int id;
    private String description;
    private boolean dynamic;
    
    /**
     * Ids 1 and 2 both yield DYNAMIC_INSTRUMENTATION and 3 yields SAMPLING. Any other id, e.g. 0,
     * throws AssertionError instead of returning null.
     */
    public static RecordingType fromId(int id)
    {
        // id 2 is read as dynamic instrumentation
        if (id == 2)
            id = 1;

        for (RecordingType recordingType : RecordingType.values())
        {
            if (recordingType.getId() == id)
                return recordingType;
        }

        throw new AssertionError("no method recording type with id " + id + " found");
    }

    private RecordingType(int id, String description, boolean dynamic)
    {
        this.id = id;
        this.description = description;
        this.dynamic = dynamic;
    }

    public int getId()
    {
        return id;
    }

    public boolean isDynamic()
    {
        return dynamic;
    }

    @Override
    public String toString()
    {
        return description;
    }
}
