/*
 * Builds a call-tree node from a probe's recorded data. The constructor copies count and time from
 * the `ProbeData` into the base node and keeps both the data and the probe. It then turns each
 * child record that carries a probe into a payload entry tagged with the given thread id.
 * `addAllChildren` copies every child of another call-tree node onto this one.
 */
package com.zendeno.frontend.tree.node;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.payload.PayloadEntry;
import com.zendeno.core.api.Expandable2;
import com.zendeno.core.tree.CallTreeNode;
import com.zendeno.core.tree.ProbeData;
import com.zendeno.core.tree.ProbeNodeBase;

import java.util.Iterator;
import java.util.List;

public class ProbeTreeNode
    extends ProbeNodeBase
    implements Expandable2
{
    private ProbeData source;
    
    private Probe probe;
    
    public ProbeTreeNode(ProbeData probeData, Probe probe, int threadId)
    {
        // The type id is read from the probe before anything else, so a null probe throws a
        // `NullPointerException` here.
        super(probe.getTypeId(), (short)0);
        
        setCount(probeData.getCount());
        setTime(probeData.getTime());

        source = probeData;
        this.probe = probe;
        
        List<ProbeData.ProbeChild> children = probeData.getChildren();
        if (!children.isEmpty())
        {
            for (ProbeData.ProbeChild next : children)
            {
                Probe childProbe = next.getProbe();
                // Child records without a probe are skipped, so payload entries only ever come
                // from probe-bearing records.
                if (childProbe == null) continue;
                
                addPayload(new PayloadEntry(next.getName(), childProbe, next.getTime(), threadId, next.getCount()));
            }
        }
    }
    
    public ProbeData getSource()
    {
        return source;
    }
    
    public Probe getProbe()
    {
    	return probe;
    }
    
    @Override
	public String getName()
    {
    	if (probe != null) return probe.getName();
    	return null;
    }
    
    public void addAllChildren(CallTreeNode ctn)
    {
        for (Iterator<CallTreeNode> iter = ctn.childIterator(); iter.hasNext();)
        {
            addChild(iter.next());
        }
    }
}
