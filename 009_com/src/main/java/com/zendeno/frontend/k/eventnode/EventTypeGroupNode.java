/*
 * Tree folder for a group of event types: its count is summed recursively through the group record
 * and its nested groups, while collecting events is delegated to the child tree nodes.
 */
package com.zendeno.frontend.k.eventnode;

import com.zendeno.core.gc.reader.EventRecord;
import com.zendeno.core.gc.reader.FrameRecord;

import java.util.Collection;

import javax.swing.tree.TreeNode;

public class EventTypeGroupNode extends EventTypeNode
{
    private final FrameRecord group;

    public EventTypeGroupNode(FrameRecord group)
    {
        this.group = group;
    }

    public FrameRecord getGroup()
    {
        return group;
    }

    @Override
    protected String getTypeName()
    {
        return group.getName();
    }

    @Override
    protected long getEventCount()
    {
        return countEvents(group);
    }

    // Sums the events of this group and of all nested groups
    private long countEvents(FrameRecord node)
    {
        // Example: a group with events of counts 3 and 4 and one subgroup holding an event of
        // count 5 yields 3 + 4 + 5 = 12.
        return node.getEvents().stream().mapToLong(EventRecord::getCount).sum() +
            node.getChildren().stream().mapToLong(this::countEvents).sum();
    }

    @Override
    public void collectEvents(Collection<EventRecord> target)
    {
        // Every child is cast to EventTypeNode, so only such nodes may be added under a group.
        for (TreeNode node : children) {
            ((EventTypeNode) node).collectEvents(target);
        }
    }

    @Override
    protected boolean isFolder()
    {
        return true;
    }
}
