package com.zendeno.core.heap2;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.bytes.ByteList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.EventDescriptor;

import java.io.DataInput;
import java.io.IOException;

/**
 * Adapts a ControlObjectInfo to the ThreadData view. Second-based getters divide the inherited
 * times by 10000, and unset state lists are replaced by shared empty lists. states and stateTimes
 * are parallel: every insert or removal touches both at the same index. merge joins another
 * object's timeline in front of this one, and initSums can prepend a state-3 segment so the
 * timeline starts at a given point.
 */
public class ProbedObject extends ControlObjectInfo implements com.zendeno.core.heap2.ThreadData {

    /**
     * Shared by all instances and returned when the lists are unset, so callers must not modify
     * them.
     */
    private static final IntList emptyArrayValues = new IntArrayList(0);
    private static final ByteList emptyObjectValues = new ByteArrayList(0);

    /**
     * Set by ignoreLegacyInt and used by getLastSeconds as the end when the end seconds are 0.
     */
    private int fallbackRank;

    public ProbedObject(DataInput in, NodeRegistry stringPool, EventDescriptor eventDescriptor, int legacyDataRank) throws IOException {
        super(in, stringPool, eventDescriptor, legacyDataRank);
    }

    public ProbedObject(int i, String stringRep, int seconds, int stopSeconds) {
        super( i, stringRep, seconds, stopSeconds);
    }

    @Override
    public long getId2() {
        return getId();
    }

    @Override
    public String getName() {
        return getDescriptor() != null ? getDescriptor().toString() : "<null>";
    }

    @Override
    public int getStartSeconds() {
        // Integer division truncates, e.g. 25000 gives 2.
        return (int) (getStartTime2() / 10000L);
    }

    @Override
    public int getEndSeconds() {
        return (int) (getEndTime2() / 10000L);
    }

    @Override
    public int getLastSeconds() {
        int endSeconds = getEndSeconds();
        // An end of 0 means no end is recorded, so the stored fallbackRank is reported instead.
        return endSeconds != 0 ? endSeconds : fallbackRank;
    }

    @Override
    public void ignoreLegacyInt(int legacyDataRank) {
        fallbackRank = legacyDataRank;
    }

    @Override
    public IntCollection getSamples() {
        IntList stateTimes = this.stateTimes;
        return stateTimes != null ? stateTimes : emptyArrayValues;
    }

    @Override
    public ByteList getStates() {
        ByteList states = this.states;
        return states != null ? states : emptyObjectValues;
    }

    @Override
    public long getStartTime() {
        return getStartTime2();
    }

    @Override
    public long getEndTime() {
        return getEndTime2();
    }

    /**
     * Example: times start at 50, start seconds are 10 and initCount is 20. The start becomes
     * max(10, 20) = 20, which is below 50, so state 3 is inserted at 20 in front of both lists.
     * Nothing changes when the first segment already starts at or before that point.
     */
    public void initSums(int initCount) {
        IntList stateSegmentTimes = getStateTimes();
        if (!stateSegmentTimes.isEmpty()) {
            int time = stateSegmentTimes.get(0);
            int startSeconds = Math.max( getStartSeconds(), initCount);
            if (startSeconds < time) {
                getStates2().add( 0, (byte) 3 );
                stateSegmentTimes.add(0, startSeconds);
            }
        }
    }

    /**
     * If the other object has no states, nothing happens. If this object has none, it takes the
     * other's lists directly, without copying. Otherwise this object's leading states that equal
     * the other's last state are dropped, and the result is the other's segments followed by this
     * object's. Example: other [1,2], this [2,2,1]: both 2s are dropped, giving [1,2,1].
     */
    public void merge(ProbedObject probedObject) {
        if (probedObject.stateTimes == null || probedObject.stateTimes.isEmpty() || probedObject.states == null || probedObject.states.isEmpty()) {
            return;
        }
        if (stateTimes == null || stateTimes.isEmpty() || states == null || states.isEmpty()) {
            stateTimes = probedObject.stateTimes;
            states = probedObject.states;
        }
        else {
            // Times are removed along with states to keep the pair aligned. The empty check stops
            // the loop once this object's states run out.
            while (!states.isEmpty() && states.get(0) == probedObject.states.get(probedObject.states.size() - 1)) {
                // drop leading states equal to the last state of the other object
                states.removeByte(0);
                stateTimes.removeInt(0);
            }
            ByteArrayList mergedStates;
            IntArrayList mergedTimes;
            // Takes this object's remaining length. When needsCompaction reports true, the other's
            // segments pass through compact into fresh lists; otherwise they are copied as they
            // are.
            if (probedObject.needsCompaction(stateTimes.size())) {
                mergedStates = new ByteArrayList( probedObject.states.size() );
                mergedTimes = new IntArrayList( probedObject.stateTimes.size() );
                compact(probedObject.states, probedObject.stateTimes, mergedStates, mergedTimes);
            }
            else {
                mergedTimes = new IntArrayList( probedObject.stateTimes.size() + stateTimes.size() );
                mergedStates = new ByteArrayList(probedObject.states.size() + states.size() );
                mergedTimes.addAll( probedObject.stateTimes );
                mergedStates.addAll( probedObject.states );
            }
            mergedStates.addAll( states );
            mergedTimes.addAll( stateTimes );
            states = mergedStates;
            stateTimes = mergedTimes;
        }
    }

    /**
     * Stores the given lists directly, without copying, so later changes by the caller show up
     * here.
     */
    public void setContents(IntArrayList stateSegmentTimes, ByteArrayList states) {
        this.stateTimes = stateSegmentTimes;
        this.states = states;
    }

    @Override
    public Object getAdditionalDataAt(int index) {
        // Converts the raw value through ProbeDescriptor.nameOf.
        return ProbeDescriptor.nameOf(super.getAdditionalDataAt( index ));
    }
}
