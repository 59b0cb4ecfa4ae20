/*
 * A common view of a recorded event through generic getters, plus default methods that return the
 * same values under monitor-event names. Stack frames are fetched through a CallTree.
 */
package com.zendeno.core.model;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

public interface ProfileEvent
{
    /**
     * Ascending by getId; since getTime returns getId, this also orders monitor events by time.
     */
    public static final Comparator<ProfileEvent> BY_ID = Comparator.comparingLong(ProfileEvent::getId);


    public EventKind getState();

    public long getId();

    public long getDuration();

    public long getEndTime();

    public long getCount();

    public String getLabel();


    public int getCountValue();
    public long getWeight();
    public long getMaxValue();
    public long getTotal();

    public boolean isCollapsed();


    public boolean isRoot();

    public boolean isUnknown();

    public List<ObjectLocation> getChildren(CallTree callTree);

    public List<ObjectLocation> getParents(CallTree callTree);

    public void writeTo(DataOutput dataOutput) throws IOException;

    public long elapsedSince(long time);


    // The monitor names of the members above.
    public default EventKind getType() { return getState(); }
    /**
     * Each default only forwards, so an implementation supplies the generic getter and gets the
     * monitor name with it: getClassId is getWeight, isBlocked is isRoot, and getMonitorId is
     * getCount.
     */
    public default long getTime() { return getId(); }
    public default long getClassId() { return getWeight(); }
    public default long getWaitingThreadId() { return getMaxValue(); }
    public default long getOwningThreadId() { return getTotal(); }
    public default String getMonitorIdHex() { return getLabel(); }
    public default boolean isBlocked() { return isRoot(); }
    public default long getMonitorId() { return getCount(); }
    public default boolean isReleased() { return isUnknown(); }

}
