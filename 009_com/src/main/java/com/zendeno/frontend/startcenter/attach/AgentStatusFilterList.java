/*
 * Offers every AgentStatusFilter value in a multi-select label and passes each new selection to
 * the owning HostPanel's applyFilter. formatSelection builds the shown text: one summary label
 * when all values are selected, the chosen statuses joined by " and ", or a bracketed none
 * message.
 */
package com.zendeno.frontend.startcenter.attach;

import com.welneria.framework.gui.SelectionLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;

import java.util.Arrays;
import java.util.List;

public class AgentStatusFilterList extends SelectionLabel {

    private HostPanel owner;

    public AgentStatusFilterList(HostPanel owner) {
        this.owner = owner;

        setItems(Arrays.asList(AgentStatusFilter.values()));
    }

    /**
     * Uses List.equals, which is order-sensitive, so this is true only when all values are
     * selected in declaration order. The same set in another order does not count as all.
     */
    public boolean isAllSelected() {
        return getSelectedItems().equals(Arrays.asList(AgentStatusFilter.values()));
    }

    @Override
    protected String formatSelection(List items) {
        StringBuilder sb = new StringBuilder();

        // With everything selected, a single summary label replaces the individual statuses. With
        // nothing selected, the text is a bracketed none message without the bold suffix.
        if (isAllSelected()) {
            appendLabel(FrontendMessages.getMessage("all.detected.hotspot.jvms.label"), sb);
        } else {
            List<AgentStatusFilter> sel = getSelectedItems();
            if (!sel.isEmpty()) {
                for (AgentStatusFilter status : sel) {
                    appendStatus(status, sb);
                }
            } else {
                sb.append("[");
                sb.append(FrontendMessages.getMessage("none.selection.label"));
                sb.append("]");
            }
        }

        return sb.toString();
    }

    private void appendStatus(AgentStatusFilter status, StringBuilder sb) {
        appendLabel(status.toString(), sb);
    }

    private void appendLabel(String status, StringBuilder sb) {
        // A separator goes only between entries, because the first append into an empty builder
        // gets none. For example, two statuses render as "{A:b} and {B:b}".
        if (!sb.isEmpty()) {
            sb.append(" and ");
        }

        sb.append("{");
        sb.append(status);
        sb.append(":b}");
    }

    protected AgentStatusFilter toStatus(Object item) {
        return (AgentStatusFilter) item;
    }

    @Override
    protected void onSelectionChanged() {
        super.onSelectionChanged();

        // The formatted text, and so the label's size, changes with the selection. That is why the
        // parent is validated and this label is invalidated.
        getParent().validate();
        invalidate();

        // The owner receives the selected list as is, and it may be empty.
        owner.applyFilter(getSelectedItems());
    }

    @Override
    protected boolean isMultiSelect() {
        return true;
    }

    @Override
    protected Object castItem(Object o) {
        return toStatus(o);
    }
}
