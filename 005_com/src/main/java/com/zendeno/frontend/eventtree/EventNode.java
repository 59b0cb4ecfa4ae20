package com.zendeno.frontend.eventtree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.treeview.ObjectNode;
import com.zendeno.frontend.views.jfr.JfrMessages;

import java.util.Collection;

import javax.swing.Icon;

/**
 * Base class for the nodes of the JFR event type tree.
 */
public abstract class EventNode extends ObjectNode {

    private static final Icon eventIcon = DialogUtil.loadIcon("jfr_event_type_16.png");

    /**
     * Cached on the first getLabel call and never reset, so later changes to the name, count or
     * detail do not show in the tree.
     */
    private String label;

    /**
     * Add all event entries in this subtree to the target collection.
     */
    public abstract void collectRecords(Collection<EventEntry> target);

    /**
     * Returns the event name.
     */
    protected abstract String getEventName();

    /**
     * Returns the number of events to display next to the event name.
     */
    protected abstract long getEventCount();

    /**
     * Returns an additional description to be shown in square brackets next to the event name and event count.
     *
     * @return the details to be shown, may be {@code null} if no details are available.
     */
    protected String getEventDetail() {
        return null;
    }

    @Override
    public Icon getIcon() {
        return eventIcon;
    }

    @Override
    public String getLabel() {
        // Built once from the subclass values; a subclass whose count changes afterwards keeps
        // showing the old count.
        if (label == null) {
            label = buildLabel(getEventName(), getEventCount(), getEventDetail());
        }

        return label;
    }

    private String buildLabel(String name, long count, String details) {
        StringBuilder label = new StringBuilder();
        // The name is escaped so that braces or other markup characters in it show as plain text
        // in the styled label.
        label.append(StyledLabelUtil.escape(name));
        // The count text is wrapped in a styled span with the foreground color (128,128,128), so
        // it renders gray after the bold name.
        label.append(" {(").append(JfrMessages.getString("0.events", count)).append("):f:(128,128,128)}");

        // A null detail leaves out the bracketed part entirely.
        if (details != null) {
            label.append(" {[").append(details).append("]:f:(128,128,128)}");
        }

        return label.toString();
    }

    @Override
    public boolean isBold() {
        return true;
    }
}
