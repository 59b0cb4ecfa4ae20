/*
 * Event type column for a probe's regular event metadata. Its icons come from the probe node.
 */
package com.zendeno.frontend.eventtable.columns;

import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;

import javax.swing.Icon;

public class EventTypeColumn extends TypedColumn {
    private ProbeModel node;

    public EventTypeColumn(ProbeModel aNode) {
        super(ProbeMessages.getString("event.type.column"), aNode.getProbeDef().getEventMetaData());
        node = aNode;
    }

    @Override
    protected Icon createIcon(Integer type) {
        // The renderer passes only raw types of 10 or more, so type 12 asks the node for icon 2.
        return node.getNodeIconAt(type - 10);
    }
}
