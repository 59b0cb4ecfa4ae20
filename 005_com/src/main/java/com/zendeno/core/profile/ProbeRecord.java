package com.zendeno.core.profile;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.core.model.ThreadData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class bundles a {@link ProbedObject} for a probe with the corresponding {@link FrontendProbeMetaData}.
 */
public class ProbeRecord extends ValueHolder<ProbeRecord.ProbedObjectData>
{
    private FrontendProbeMetaData probe;

    public ProbeRecord(ProbedObject hotspotSource, FrontendProbeMetaData probe)
    {
        super(new ProbedObjectData(hotspotSource));
        this.probe = probe;
    }

    public ProbeRecord()
    {
    }

    /**
     * A record is stored as the node followed by the ValueHolder state, matching the order used by
     * write.
     */
    public void readRecord(DataInput input, int fileVersion, ClientBase client, EventDescriptor trackingInfo)
            throws IOException
    {
        ProbedObject treeNode = new ProbedObject(input, client, trackingInfo, fileVersion);
        setValue(new ProbedObjectData(treeNode));
        read(input, fileVersion);
    }

    @Override
    public void write(DataOutput output)
            throws IOException
    {
        // The probe map is passed as null here, unlike data items in MetaData.
        getValue().object.write(output, this.probe, false);
        super.write(output);
    }

    @Override
    public synchronized void setValue(ProbedObjectData node)
    {
        // Read and replace happen in one synchronized call, so the method ID kept below is taken
        // from the node being replaced.
        ProbedObjectData oldNode = getValue();

        if ( oldNode != null )
        {
            // Keep the method ID of the previous node if the new node has none.
            if (oldNode.getMethodId() > 0 && node.getMethodId() == 0 ) node.setMethodId(oldNode.getMethodId());
        }

        super.setValue(node);
    }

    /**
     * The probed object as a time series of states: the heap dump engine's ProbedObject counts its
     * times in the ticks this holder reads, and the method id of the object's creation is kept here.
     */
    public static class ProbedObjectData implements ThreadData
    {
        private final ProbedObject object;
        private long methodId;

        public ProbedObjectData(ProbedObject object)
        {
            this.object = object;
        }

        public long getMethodId()
        {
            return methodId;
        }

        public void setMethodId(long methodId)
        {
            this.methodId = methodId;
        }

        @Override
        public long getId()
        {
            return object.getId2();
        }

        @Override
        public String getName()
        {
            return object.getName();
        }

        @Override
        public int getStartMillis()
        {
            return object.getStartSeconds();
        }

        @Override
        public int getEndMillis()
        {
            return object.getEndSeconds();
        }

        @Override
        public int getEndTimeMillis()
        {
            return object.getLastSeconds();
        }

        @Override
        public int[] getStateTimes()
        {
            return object.getSamples().toIntArray();
        }

        @Override
        public byte[] getStates()
        {
            return object.getStates().toByteArray();
        }
    }
}
