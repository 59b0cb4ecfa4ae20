/*
 * Base class for event tree nodes. Subclasses supply a type name, an event count and an optional
 * detail, and the first label request combines these into styled text that is then cached.
 */
package com.zendeno.frontend.k.eventnode;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.gc.reader.EventRecord;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.objecttree.TreeNodeBase;
import com.zendeno.frontend.views.jfr.JfrMessages;

import java.util.Collection;

import javax.swing.Icon;

public abstract class EventTypeNode extends TreeNodeBase
{
    private static final Icon ICON = Resources.getIcon("jfr_event_type_16.png");

    private String label;

    public abstract void collectEvents(Collection<EventRecord> target);

    protected abstract String getTypeName();
    protected abstract long getEventCount();
    protected String getDetail()
    {
        return null;
    }

    @Override
    public Icon getIcon()
    {
        return ICON;
    }

    @Override
    public String getLabel()
    {
        // The label is computed only once, so a later change in the name or the count does not
        // show until a new node is made.
        if (label == null) {
            label = buildLabel(getTypeName(), getEventCount(), getDetail());
        }
        return label;
    }

    private String buildLabel(String typeName, long eventCount, String detail)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(StyledLabelUtil.escape(typeName));
        // For example, type "GC Pause" with 12 events and detail "gc.pause" gives the escaped
        // name, then the count message in gray parentheses, then the detail in gray brackets.
        sb.append(" {(").append(JfrMessages.getString("0.events", eventCount)).append("):f:(128,128,128)}");
        if (detail != null) {
            sb.append(" {[").append(detail).append("]:f:(128,128,128)}");
        }
        return sb.toString();
    }

    @Override
    public boolean allowsChildren()
    {
        return true;
    }
}
