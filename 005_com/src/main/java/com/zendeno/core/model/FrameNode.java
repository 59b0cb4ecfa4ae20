package com.zendeno.core.model;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.collections.intervals.Intervals;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;
import com.zendeno.core.collections.api.maps.IntMapIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Node of a tree of stack frames; each node may carry call site ids.
 */
public class FrameNode implements StackFrame
{
    private FrameNode parent;
    private List<FrameNode> children = new ArrayList<>();

    /**
     * Method id.
     */
    private long id;
    private short line;

    /**
     * Filled just before writing and cleared afterwards, so it only holds a value while writeTree
     * runs.
     */
    private transient Intervals callSites; // stored temporarily while the tree is written


    public FrameNode()
    {
    }

    /**
     * @param parent parent frame node e.g. caller
     * @param id     unique method id
     * @param line   line number
     */
    private FrameNode(FrameNode parent, long id, short line)
    {
        this.parent = parent;
        this.id = id;
        this.line = line;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public long getTime()
    {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getLineNumber()
    {
        return line;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StackFrame getCaller()
    {
        return getParent();
    }

    public FrameNode getParent()
    {
        return parent;
    }

    public List<FrameNode> getChildren()
    {
        return children;
    }

    /**
     * Reads the children of this node from the input stream; the root frame itself is skipped.
     * @param in        input
     * @param ee
     * @param cSiteMap map receiving the call site ids read for each node
     * @param methodsToNormalize if not null - translates each method's id against this map
     * @throws IOException
     */
    public void readFrom(DataReader in, int ee, IntObjectHashMap<FrameNode> cSiteMap, ReadContext methodsToNormalize) throws IOException
    {
        boolean hasChildren = in.readBoolean();

        if (hasChildren)
        {
            // The root's id and line are read only to move past them; the node keeps its own
            // values.
            final long toDiscard = in.readVarLong();
            final short tLine = in.readShort();

            readChildren(in, ee, cSiteMap, methodsToNormalize);
        }
    }

    private void readChildren(DataReader in, int ee, IntObjectHashMap<FrameNode> lineMap, ReadContext methodsToNormalize) throws IOException
    {
        FrameNode parent = this;

        while (in.readBoolean())
        {
            long methodName = in.readVarLong();

            if (methodsToNormalize != null)
                methodName = methodsToNormalize.map(methodName);

            short tLine = in.readShort();
            // Negative line numbers are stored as 0, so they share a child with line 0.
            if (tLine < 0)
                tLine = 0;

            FrameNode parent1 = parent.getOrCreateChild(methodName, tLine);


            parent1.readChildren(in, ee, lineMap, methodsToNormalize);
        }

        // Call site ids follow the child list and are mapped to the node being read. A repeated id
        // overwrites an earlier mapping.
        final int count = in.readInt();

        for (int i = 0; i < count; i++)
        {
            lineMap.put(in.readInt(), parent);
        }
    }

    /**
     * Writes the tree with the call site ids of the given map attached to the nodes.
     * @param _arg
     * @param siteMap
     * @throws IOException
     */
    public void writeTree(AgentDataOutput _arg, final IntObjectHashMap<FrameNode> siteMap) throws IOException
    {
        if (siteMap != null) {
            IntMapIterator iter = siteMap.iterator();

            while (iter.hasNext()) {
                iter.next();
                ((FrameNode) iter.value()).addCallSite(iter.key());
            }
        }

        this.writeNode(_arg);

        this.visit(
            new TreeVisitor()
            {
                public void clearCallSites(FrameNode self) {
                    self.callSites = null;
                }

                @Override
                public void postVisit(Object source)
                {
                    this.clearCallSites(((FrameNode)source));
                }
            });
    }

    private void writeNode(AgentDataOutput _arg) throws IOException
    {
        // Writes the same layout that readChildren expects: for each node a true flag, id and
        // line, then its children, a false end flag, and the call site count followed by the ids.
        _arg.writeBoolean(true);
        _arg.writeVarLong(id);
        _arg.writeShort(line);

        for (FrameNode child : children)
            child.writeNode(_arg);

        _arg.writeBoolean(false);

        if (callSites == null) {
            _arg.writeInt(0);
        } else {
            _arg.writeInt(callSites.size());
            for (int i = 0; i < callSites.size(); i++)
                _arg.writeInt(callSites.get(i));
        }
    }

    private void addCallSite(int csite)
    {
        if (callSites == null)
            callSites = new Intervals();

        callSites.add(csite);
    }

    /**
     * Delegates visitor to all child nodes (passing event notifications).
     */
    public void visit(NodeVisitor<FrameNode> visitor)
    {
        // A visitor that is done stops the walk; if preVisit returns false, the children and
        // postVisit are skipped.
        if (visitor.isDone())
            return;

        if (visitor.preVisit(this))
        {
            for (FrameNode child : children)
            {
                child.visit(visitor);
            }
            visitor.postVisit(this);
        }
    }

    @Override
    public String toString()
    {
        final StringBuffer sBuff = new StringBuffer();

        this.visit(
            new TreeVisitor()
            {
                private int depth = 0;

                public boolean appendNode(FrameNode node)
                {
                    sBuff.append(" ".repeat(depth));

                    sBuff.append(node.getTime()).append(" (ln: ").append(node.getLineNumber()).append(")");

                    sBuff.append("\n");

                    depth += 3;
                    return true;
                }

                public void exitNode(FrameNode node)
                {
                    depth -= 3;
                }

                @Override
                public void postVisit(Object source)
                {
                    this.exitNode(((FrameNode)source));
                }

                @Override
                public boolean preVisit(Object source)
                {
                    return this.appendNode(((FrameNode)source));
                }
            });

        return sBuff.toString();
    }

    /**
     * Find child with specified methodID and line number, creating a new node if the child doesn't exist.
     * @param mid
     * @param line
     * @return
     */
    private FrameNode getOrCreateChild(long mid, short line)
    {
        // Children are matched by method id and line with a linear scan, so a pair that repeats on
        // input reuses the same node.
        for (FrameNode child : children)
        {
            if (child.getTime() == mid &&
                child.getLineNumber() == line)
            {
                return child;
            }
        }

        final FrameNode child = new FrameNode(this, mid, line);
        children.add(child);

        return child;
    }
}
