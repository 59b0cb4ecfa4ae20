/*
 * Declares switches for object, allocation and GC tracking.
 */
package com.zendeno.frontend.allocation2;

public interface RecordingFlags {

    boolean isObjectTrackingEnabled();

    boolean isAllocationTrackingEnabled();

    boolean isGcTrackingEnabled();
}
