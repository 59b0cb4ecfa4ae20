/*
 * Contract shared by recorded events: type code, id, descriptor, thread, timing, throughput,
 * secondary events and a field-wise match, plus setting attributes by slot index. Comparable is
 * used raw, so compareTo takes an Object.
 */
package com.zendeno.agent.probe.event;

public interface ProbeEvent extends ProbeValue, Comparable {

    int KIND_FIRST = 0;
    int KIND_SECOND = 1;
    int KIND_THIRD = 2;
    int KIND_FOURTH = 3;
    int KIND_TENTH = 10;

    int getType();

    int getId();

    Object getDescriptor();

    long getThreadId();

    long getStartTime();

    long getDuration();

    boolean isNegativeCallTreeId();

    int getThroughput();

    SecondaryEvent[] getSecondaryEvents();

    boolean equalsEvent(ProbeEvent that);

    void setAttribute(int dataTypeId, Object value);
}
