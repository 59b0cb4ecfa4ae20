package com.zendeno.core.profile;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.structures.StructureInfo;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.heap2.ProbedObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class bundles a {@link ProbedObject} for a probe with the corresponding {@link FrontendProbeMetaData}.
 */
public class ProbeRecord extends ValueHolder<ProbedObject>
{
    private FrontendProbeMetaData probe;

    public ProbeRecord(ProbedObject hotspotSource, FrontendProbeMetaData probe)
    {
        super(hotspotSource);
        this.probe = probe;
    }

    public ProbeRecord()
    {
    }

    /**
     * A record is stored as the node followed by the ValueHolder state, matching the order used by
     * write.
     */
    public void readRecord(DataInput input, int fileVersion, ClientBase client, StructureInfo trackingInfo)
            throws IOException
    {
        ProbedObject treeNode = new ProbedObject(input, client, trackingInfo, fileVersion);
        setValue(treeNode);
        read(input, fileVersion);
    }

    @Override
    public void write(DataOutput output)
            throws IOException
    {
        // The probe map is passed as null here, unlike data items in MetaData.
        getValue().write(output, this.probe, false);
        super.write(output);
    }

    @Override
    public synchronized void setValue(ProbedObject node)
    {
        // Read and replace happen in one synchronized call, so the method ID kept below is taken
        // from the node being replaced.
        ProbedObject oldNode = getValue();

        if ( oldNode != null )
        {
            // Keep the method ID of the previous node if the new node has none.
            if (oldNode.getMethodId() > 0 && node.getMethodId() == 0 ) node.setMethodId(oldNode.getMethodId());
        }

        super.setValue(node);
    }
}
