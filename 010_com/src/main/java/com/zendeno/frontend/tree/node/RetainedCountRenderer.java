/*
 * Renders integer table cells right-aligned. A nonzero value is formatted by the HeapContext, zero
 * shows a grey localized not-available text, and a null cell is left empty.
 */
package com.zendeno.frontend.tree.node;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.views.heap.model.HeapContext;

import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Cell renderer for counts. A count of 0 is shown as "not available".
 */
public class RetainedCountRenderer extends QuickSearchCellRenderer {
    /**
     * Used only to turn nonzero counts into text.
     */
    private HeapContext formatter;

    public RetainedCountRenderer(HeapContext formatter) {
        this.formatter = formatter;
        setHorizontalAlignment(JLabel.RIGHT);
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // A non-null value must be an Integer; any other type throws ClassCastException.
        StyledLabelBuilder.setStyledText(this, value != null ? formatCount(((Integer) value).intValue()) : "");
    }

    private String formatCount(int value) {
        // For example, 0 returns the grey placeholder markup, while 5 is written by
        // formatter.formatCount into a fresh builder.
        if(value == 0) {
            return "{" + CommonMessages.getString("not.available") + ":f:(128,128,128)}";
        }

        StringBuilder sb = new StringBuilder();
        formatter.formatCount(value, sb);
        return sb.toString();
    }
}
