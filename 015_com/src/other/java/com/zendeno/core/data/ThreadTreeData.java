/*
 * Tree response for a thread's call tree. readFrom reads the tree through the superclass, then a
 * depth, an optional path of object locations, an enabled flag, a start time and one int. Outside
 * offline mode, that int is stamped onto every ExecutionSiteTree node as line info. The path is
 * kept only if it can be followed from the root through existing children. adjustVmStartTime
 * subtracts a VM start time from every annotation in the tree.
 */
package com.zendeno.core.data;

import com.zendeno.agent.protocol.ProtocolInputStream;
import com.zendeno.core.comm.connection.AgentConnection;
import com.zendeno.core.model.AnnotationEntry;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ExecutionSiteTree;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadTreeData extends TreeResponse {
    private long startTime;
    private boolean enabled;
    private int depth;
    /**
     * null when the stream carried no path or when the path did not lead to an existing node.
     */
    private List<ObjectLocation> path;

    public ThreadTreeData(AgentConnection agentConnection, CallTree rootNode) {
        super(agentConnection, rootNode);
    }

    public ThreadTreeData(AgentConnection agentConnection) {
        super(agentConnection);
    }

    public ExecutionSiteTree getTreeNode() {
        return (ExecutionSiteTree) getTree();
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void readFrom(ProtocolInputStream iStream, int protocolVersion) throws IOException {
        super.readFrom(iStream, protocolVersion);
        depth = iStream.readInt();
        path = readPath(iStream, protocolVersion);
        enabled = iStream.readBoolean();
        startTime = iStream.readCompactLong();
        final int value = iStream.readInt();
        // Skipped in offline mode or when no tree was read.
        if (!AgentConnection.offlineMode && getTreeNode() != null) {
            getTreeNode().visit(new TreeVisitor() {
                public boolean visitNode(CallTree node) {
                    if (node instanceof ExecutionSiteTree) {
                        ((ExecutionSiteTree) node).setLineInfo(value);
                    }
                    return true;
                }

				@Override public boolean preVisit( Object obj )
				{
					return visitNode((CallTree) obj);
				}
            });
        }
        if (path != null) {
            CallTree walker = getTreeNode();
            // Walks child by child and stops early once a child is missing. For example, with a
            // 3-entry path whose second child does not exist, walker becomes null after step 2 and
            // the path is dropped.
            for (int i = 0; i < path.size() && walker != null; i++) {
                walker = walker.getChild(path.get(i));
            }
            if (walker == null) {
                path = null;
            }
        }
    }

    public List<ObjectLocation> getPath() {
        return path;
    }

    /**
     * Every node must be an ExecutionSiteTree or the cast throws. The tree is used without a null
     * check.
     */
    public void adjustVmStartTime(final long vmStartTime) {
        getTreeNode().visit(new TreeVisitor() {
            public boolean visitNode(CallTree node) {
                for (AnnotationEntry ae : ((ExecutionSiteTree) node).getAnnotations()) {
                    ae.substractVmStartTime(vmStartTime);
                }
                return true;
            }

			@Override public boolean preVisit( Object obj )
			{
				return visitNode((CallTree ) obj);
			}
        });
    }

    /**
     * Reads a count and then that many ObjectLocation entries. A count of zero or less returns
     * null, not an empty list.
     */
    public static List<ObjectLocation> readPath(ProtocolInputStream iStream, int protocolVersion) throws IOException {
        List<ObjectLocation> res = null;
        int count = iStream.readInt();
        if (count > 0) {
            res = new ArrayList<ObjectLocation>(count);
            for (int i = 0; i < count; i++) {
                ObjectLocation pair = new ObjectLocation();
                pair.readFrom(iStream, protocolVersion);
                res.add(pair);
            }
        }
        return res;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    public int getDepth() {
        return depth;
    }
}
