package com.zendeno.core.model;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongList;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.core.heap2.ProbedObject;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads one probed object of a snapshot before version 69: the object, then its state changes as a
 * series of (time, state) points.
 */
public class ProbedObjectReader extends DataSeries {
    private ProbedObject object;

    public void read(DataInput in, int version, NodeRegistry registry, EventDescriptor descriptor) throws IOException {
        object = new ProbedObject(in, registry, descriptor, version);
        readFrom(in, version);
    }

    public ProbedObject getObject() {
        return object;
    }

    public PointBuffer getPoints() {
        return getBuffer();
    }

    @Override
    protected int getGroupSize() {
        return 2;
    }

    /**
     * States are not averaged: a pair keeps its later state.
     */
    @Override
    protected void aggregate(int at, LongList array, IntList timestamps, long[] aggregate) {
        aggregate[0] = array.getLong(at + 1);
    }
}
