package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.heap.ReferenceList;
import com.zendeno.core.heap.CallTreeRoot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains merged call tree roots.
 */
public class MergeResponse extends AgentCommand
{
    public List<CallTreeRoot> getMergedNodes()
    {
        return mergedNodes;
    }

    /**
     * Reads in the call tree roots and merges those with the same key.
     * @param reader the command reader to read from
     * @throws java.io.IOException if the data cannot be read
     */
    public void read(CommandReader reader)
        throws IOException
    {
        super.read(reader);
        while (reader.readBoolean())
        {
            CallTreeRoot root = new CallTreeRoot();
            root.read(reader);
            if (!tryMerge(mergedNodes, root))
                mergedNodes.add(root);
        }
    }

    private boolean tryMerge(List<CallTreeRoot> merged, CallTreeRoot root)
    {
        for (CallTreeRoot target : merged)
        {
            if (target.getKey() == root.getKey())
            {
                ReferenceList source = root.getTree();
                ReferenceList target3 = target.getTree();
                boolean different = false;
                while (!different && source.getChildCount() > 0 && target3.getChildCount() > 0)
                {
                    source = source.getChild(0);
                    target3 = target3.getChild(0);
                    if (source.getData().getName().equals(target3.getData().getName()) &&
                            (source.getData().getLine() == target3.getData().getLine()
                                    || source.getData().getLine() < 0 || target3.getData().getLine() < 0)) {
                        if (source.getLineNumber() < 0)
                            target3.getData().setFlags((short) -5);
                    } else
                        different = true;
                }
                if (!different && source.getChildCount() == 0 && target3.getChildCount() == 0)
                {
                    mergeInto(target.getTree(), root.getTree());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the times of the source nodes to the target nodes along the first child of each level.
     *
     * @param target the target graph
     * @param source the source graph
     */
    private void mergeInto(ReferenceList target, ReferenceList source)
    {
        target.getData().setSelfTime(target.getData().getSelfTime() + source.getData().getSelfTime());
        target.getData().setTotalTime(target.getData().getTotalTime() + source.getData().getTotalTime());
        while (target.getChildCount() > 0)
        {
            target = target.getChild(0);
            source = source.getChild(0);
            target.getData().setSelfTime(target.getData().getSelfTime() + source.getData().getSelfTime());
            target.getData().setTotalTime(target.getData().getTotalTime() + source.getData().getTotalTime());
        }
    }

    public boolean isUnbounded()
    {
        return true;
    }

    public boolean isLocal()
    {
        return true;
    }

    private List<CallTreeRoot> mergedNodes = new ArrayList<CallTreeRoot>();
}
