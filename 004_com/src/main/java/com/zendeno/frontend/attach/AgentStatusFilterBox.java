/*
 * A check-box selector over every AgentStatusFilter value that shows the current selection as
 * styled text and passes each selection change to the owning JvmListPanel through setStatusFilter.
 * When every filter is ticked, getDisplayText shows a single "all detected JVMs" label; otherwise
 * it joins the label of each selected filter with " and ".
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.CheckBoxSelector;
import com.zendeno.frontend.FrontendMessages;

import java.util.Arrays;
import java.util.List;

public class AgentStatusFilterBox extends CheckBoxSelector {
    private JvmListPanel panel;

    public AgentStatusFilterBox(JvmListPanel panel) {
        this.panel = panel;
        setValues(Arrays.asList(AgentStatusFilter.values()));
    }

    /**
     * List equality depends on order, so this is true only when the selected values are all the
     * constants in declaration order.
     */
    public boolean isAllSelected() {
        return getSelectedValues().equals(Arrays.asList(AgentStatusFilter.values()));
    }

    @Override
    protected String getDisplayText(List selection) {
        StringBuilder sb = new StringBuilder();
        if (isAllSelected()) {
            appendLabel(FrontendMessages.getMessage("all.detected.hotspot.jvms.label"), sb);
        } else {
            for (Object filter : getSelectedValues()) {
                appendFilter((AgentStatusFilter) filter, sb);
            }
        }
        return sb.toString();
    }

    private void appendFilter(AgentStatusFilter filter, StringBuilder sb) {
        appendLabel(filter.toString(), sb);
    }
    
    /**
     * Puts a separator before every label except the first and wraps each label in {text:b}
     * markup, which the selector reads as styled text because hasStyledText returns true; for
     * example, two selections give "{label1:b} and {label2:b}".
     */
    private void appendLabel(String s, StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append(" and ");
        }
        sb.append("{");
        sb.append(s);
        sb.append(":b}");
    }

    protected AgentStatusFilter castFilter(Object value) {
        return (AgentStatusFilter) value;
    }

    @Override
    protected void selectionChanged() {
        super.selectionChanged();

        getParent().validate();
        invalidate();
        
        // The list panel is updated only after the selector has handled the change, so it receives
        // the new selection.
        panel.setStatusFilter(getSelectedValues());
    }

    @Override
    protected boolean hasStyledText() {
        return true;
    }

    @Override
    protected Object convertValue(Object value) {
        return castFilter(value);
    }
}
