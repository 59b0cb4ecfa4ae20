/*
 * Gives numeric ids to stack paths, backed by one StackNode tree. getOrAssignId resolves a path
 * into the tree and returns the id already given to that node or the next free one, recording it
 * both in an identity map and in the id lookup that getNode and getFilterItems read. readFrom
 * fills the tree and the same lookup from a stream.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.util.collections.primitives.MethodIdMap;
import com.zendeno.agent.util.collections.primitives.LongIdSet;
import com.zendeno.core.util.collections2.lists.Collector;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.lookup.ClassMap;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class StackNodeRegistry {
    private static final List<ObjectLocation> EMPTY_FILTERS = Collections.emptyList();
    private StackNode root = new StackNode();
    private ClassLookup<StackNode> nodesById = new ClassMap<StackNode>();
    /**
     * Keyed by node identity and built lazily; after clearIds a node asked for again gets a fresh
     * id while nodesById still holds the old one.
     */
    private transient Map<StackNode, Long> ids;
    /**
     * Starts at 1 because 0 is returned for an empty path.
     */
    private long nextId = 1;

    public void clearIds() {
        ids = null;
    }

    public void readFrom(AgentDataInput in, int version, final MethodIdMap idMapper) throws IOException {
        root.readFrom(in, version, nodesById, idMapper);
    }

    public void writeTo(AgentDataOutput out) throws IOException {
        root.writeTo(out);
    }

    public StackNode getNode(int nodeId) {
        return nodesById.get(nodeId);
    }

    public long getOrAssignId(Collector stackKeys, LongIdSet idLookup) {
        // An empty path maps to 0, which getFilterItems turns into an empty list.
        if (stackKeys.size() == 0) return 0;

        StackNode node = root.resolvePath(stackKeys);

        if (ids == null) {
            ids = new IdentityHashMap<StackNode, Long>();
        }
        Long id = ids.get(node);
        if (id != null) return id;

        // skip ids that are already taken
        if (idLookup != null) {
            // With nextId 3 and ids 3 and 4 already taken, the node gets 5 and nextId becomes 6.
            while (idLookup.contains(nextId)) {
                nextId++;
            }
        }

        ids.put(node, nextId);
        nodesById.put(nextId, node);
        return nextId++;
    }

    public List<ObjectLocation> getFilterItems(long id) {
        // Both id 0 and the root's own id yield the shared empty list.
        if (id == 0 || id == root.getNodeId()) {
            return EMPTY_FILTERS;
        }

        StackNode node = nodesById.get(id);
        if (node == null) {
            return EMPTY_FILTERS;
        }

        return node.toFilterItems();
    }
}
