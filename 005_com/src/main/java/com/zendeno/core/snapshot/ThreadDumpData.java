/*
 * Holds one thread dump from the agent: the inherited item list, the owner call tree, a timestamp,
 * and the complete and truncated flags, read in that order. getMergedItems groups items that
 * MergedNode treats as equal and caches the result after the first call, so later changes to items
 * are not reflected.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.MergedNode;
import com.zendeno.core.model.ProfileEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThreadDumpData extends AbstractItemData {

    private long timestamp;
    private boolean complete;
    private boolean truncated;

    private List<ProfileEvent> mergedItems;

    public ThreadDumpData(CallTree owner) {
        super(owner);
    }

    public ThreadDumpData(CallTree owner, ArrayList<ProfileEvent> items) {
        this(owner);
        this.items = items;
    }

    @Override
    public void readFrom(AgentEvent in, int protocolVersion) throws IOException {
        super.readFrom(in, protocolVersion);
        // The owner tree follows the items on the stream, and the timestamp and flags come after
        // it.
        readOwner(in, protocolVersion);

        timestamp = in.readLong();
        complete = in.readBoolean();
        truncated = in.readBoolean();
    }

    public boolean isTruncated() {
        return truncated;
    }

    /**
     * A timestamp of -1 means none was sent.
     */
    public boolean hasTimestamp() {
        return timestamp != -1;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isComplete() {
        return complete;
    }

    public ArrayList<ProfileEvent> getItems() {
        return items;
    }

    /**
     * The first item of an equal group keeps its place until a second one arrives. It is then
     * replaced by its MergedNode, which moves to the end, and every further duplicate is added to
     * that node. For items A, B, A' the result is [B, M], where M has head A and merged A'.
     */
    public List<ProfileEvent> getMergedItems() {
        if (mergedItems == null) {
            ArrayList<ProfileEvent> merged = new ArrayList<>();
            HashMap<ProfileEvent, MergedNode> mergedNodeMap = new HashMap<>();
            for (ProfileEvent item : items) {
                MergedNode mergedNode = findMerged(item, mergedNodeMap);
                if (mergedNode == null) {
                    merged.add(item);
                } else {
                    if (mergedNode.getMerged().isEmpty()) {
                        // convert to merged node
                        merged.remove(mergedNode.getHead());
                        merged.add(mergedNode);
                    }
                    mergedNode.addMerged(item);
                }
            }
            mergedItems = merged;
        }
        return mergedItems;
    }

    /**
     * Lookup uses a fresh MergedNode wrapping the item, so matching depends on MergedNode's equals
     * and hashCode. The first node of a group is stored as both key and value and is returned on
     * later hits.
     */
    private MergedNode findMerged(ProfileEvent item, HashMap<ProfileEvent, MergedNode> mergedNodeMap) {
        MergedNode key = new MergedNode(item, owner);
        MergedNode candidate = mergedNodeMap.get(key);
        if (candidate != null) {
            return candidate;
        }
        mergedNodeMap.put(key, key);
        return null;
    }

}
