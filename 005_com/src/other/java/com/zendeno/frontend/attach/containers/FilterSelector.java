/*
 * Multi-select box over all AgentFilter values that sums up the choice as styled text. On every
 * change it redoes the layout and passes the selected filters to the owning attach panel's
 * applySessionFilter.
 */
package com.zendeno.frontend.attach.containers;

import com.welneria.framework.gui.MultiSelectBox;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FilterSelector extends MultiSelectBox {

    private AbstractAttachPanel selector;

    public FilterSelector(AbstractAttachPanel selector) {
        this.selector = selector;
        setItems((Collection) Arrays.asList(AgentFilter.values()));
    }

    public boolean isAllSelected() {
        // List equality depends on order, so this is true only when the selection holds all four
        // filters in declaration order.
        return getSelectedItems().equals(Arrays.asList(AgentFilter.values()));
    }

    @Override
    protected String formatValue(List l) {
        final StringBuilder result = new StringBuilder();
        if (isAllSelected()) {
            // Example: with FILTER_PROFILED and FILTER_BUSY chosen, the summary is their two
            // labels, each bold, joined by " and ". An empty selection gives the none label in
            // square brackets, without bold markup.
            appendText(FrontendMessages.getMessage("all.detected.hotspot.jvms.label"), result);
        }
        else {
            List<AgentFilter> filters = getSelectedItems();
            if (filters.size() > 0) {
                for (AgentFilter filter : filters) {
                    appendFilter(filter, result);
                }
            }
            else {
                result.append("[").append(FrontendMessages.getMessage("none.selection.label")).append("]");
            }
        }
        return result.toString();
    }

    private void appendFilter(AgentFilter agentFilter, StringBuilder result) {
        appendText(agentFilter.toString(), result);
    }

    private void appendText(String text, StringBuilder result) {
        if (result.length() > 0) {
            result.append(" and ");
        }
        // Wraps text as {text:b}, the bold form of styled-label markup, with " and " between
        // entries.
        result.append("{").append(text).append(":b}");
    }

    @Override
    protected boolean isMultiSelect() {
        return true;
    }

    protected AgentFilter toFilter(Object item) {
        return (AgentFilter) item;
    }

    @Override
    protected Object toItem(Object o) {
        return toFilter(o);
    }

    @Override
    protected void onSelectionChanged() {
        super.onSelectionChanged();
        // The summary's width can change, so the parent is revalidated before the owner reapplies
        // the filter.
        getParent().validate();
        invalidate();
        selector.applySessionFilter(getSelectedItems());
    }

}
