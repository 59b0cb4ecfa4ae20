/*
 * Adds two int flag values, an optional owner node and a list of reference nodes to the
 * object-stats payload. It writes them after everything ObjectStatsMessage emits, so init must
 * still run first.
 */
package com.zendeno.core.request.params;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.calltree.request.AbstractRequest2;
import com.zendeno.core.model.CallTreeNode2;

import java.io.IOException;
import java.util.List;

public class TypedReferenceMessage extends ObjectStatsMessage<TypedReferenceMessage>
{

    private int flagsA;
    private int flagsB;
    private CallTreeNode2 owner;
    List<CallTreeNode2> refs;

    /**
     * The parameters list flagsB before flagsA, while write emits flagsA first.
     */
    public TypedReferenceMessage(int type, int depth, int flagsB, int flagsA, CallTreeNode2 owner,
            List<CallTreeNode2> refs)
    {
        super(type, depth);
        this.flagsB = flagsB;
        this.flagsA = flagsA;
        this.owner = owner;
        this.refs = refs;
    }

    @Override
    public void write(DataCursor out, int version) throws IOException
    {
        super.write(out, version);
        out.writeInt(flagsA);
        out.writeInt(flagsB);
        // A missing owner is sent as a single zero byte in place of the tree; otherwise writeTree
        // writes it with false as its second argument.
        if (owner == null)
        {
            out.writeByte(0);
        }
        else
        {
            owner.writeTree(out, false);
        }
        // refs goes through the shared filter-list writer from AbstractRequest2, last in the
        // message.
        AbstractRequest2.writeFilterList(out, refs, version);
    }

}
