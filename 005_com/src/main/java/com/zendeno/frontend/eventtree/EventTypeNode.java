/*
 * Folder node for an event type model node, whose displayed count sums entry totals over the whole
 * model subtree, while record collection walks the attached Swing child nodes instead.
 */
package com.zendeno.frontend.eventtree;

import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.core.field.accessor.ModelNode;

import java.util.Collection;

import javax.swing.tree.TreeNode;

/**
 * Folder node for an event type category, counting the events of all nested entries.
 */
public class EventTypeNode extends EventNode {

    private final ModelNode eventType;

    public EventTypeNode(ModelNode eventType) {
        this.eventType = eventType;
    }

    public ModelNode getEventType() {
        return eventType;
    }

    @Override
    protected String getEventName() {
        return eventType.getName();
    }

    @Override
    protected long getEventCount() {
        return countEvents(eventType);
    }

    /**
     * Recursive sum of this model node's own entry totals plus each child's sum; e.g. entries with
     * totals 3 and 4 and one child holding 5 give 12.
     */
    private long countEvents(ModelNode eventType) {
        return eventType.getEntries().stream().mapToLong(EventEntry::getTotal).sum()
                + eventType.getChildren().stream().mapToLong(this::countEvents).sum();
    }

    @Override
    public void collectRecords(Collection<EventEntry> target) {
        // Requires every attached child to be an EventNode; only nodes actually in the tree
        // contribute, not the model's entries.
        for (TreeNode child : children) {
            ((EventNode) child).collectRecords(target);
        }
    }

    @Override
    protected boolean isFolder() {
        return true;
    }
}
