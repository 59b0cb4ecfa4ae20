/*
 * Enumerates telemetry metrics, each with a numeric id used for lookup and a display label that
 * toString returns.
 */
package com.zendeno.core.heap;

public enum MetricType
{
    MEMORY_HEAP_USED( 1, "Heap Memory Used" ),
    MEMORY_HEAP_COMMITED( 2, "Heap Memory Commited" ),
    MEMORY_NON_HEAP_USED( 4, "Non-Heap Memory Used" ),
    MEMORY_NON_HEAP_COMMITED( 5, "Non-Heap Memory Commited" ),
    CPU_USAGE( 7, "CPU usage" ),
    GC_ACTIVITY( 8, "GC activity" );
    private int id;
    private String label;

    /**
     * Scans values() in order and returns the first match; the ids skip 3 and 6, so fromId(3)
     * finds nothing and throws AssertionError instead of returning null.
     */
    public static MetricType fromId( int id )
    {
        MetricType[] values = values();
        for ( MetricType additionalTelemetryType : values )
        {
            if ( additionalTelemetryType.getId() == id )
                return additionalTelemetryType;
        }

        throw new AssertionError( "no additional telemetry type with id " + id + " found" );
    }

    private MetricType( int id, String label )
    {
        this.id = id;
        this.label = label;
    }

    public int getId()
    {
        return this.id;
    }

    public String toString()
    {
        return this.label;
    }
}
