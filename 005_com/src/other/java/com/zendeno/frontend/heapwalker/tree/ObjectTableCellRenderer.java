/*
 * Renders heap items in a quick-searchable table as styled labels. A label holds the class type
 * name for class objects or the description for others, the size in gray when details are shown
 * for a visible node, and the session label in brackets. The last plain text built is kept, so
 * getDisplayName can return it without style markup.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;

import java.awt.Component;

import javax.swing.JTable;

public class ObjectTableCellRenderer extends SearchCellRenderer implements TreeUtils.DisplayNameSource {

    private ObjectSetTreeView owner;
    private String text;

    public ObjectTableCellRenderer(ObjectSetTreeView owner) {
        this.owner = owner;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Reset for each cell, so for values that are not heap items getDisplayName falls back to
        // the label's own text instead of returning the previous heap item's text.
        text = null;
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value instanceof HeapItem) {
            StringBuilder sb = new StringBuilder();
            HeapItem item = (HeapItem)value;
            if (item.getObjectType() == HeapObjectType.CLASS) {
                sb.append(item.getClassInfo().getTypeName());
            } else {
                sb.append(item.getDescription());
            }
            if (owner.getDataSource().isDetailsShown() && owner.isVisibleNode(item)) {
                // appended in gray
                sb.append(" {");
                sb.append(owner.getHost().getSizeLabel(item));
                // The braces with :f:(128,128,128) are style markup that color the size gray. The
                // markup is appended raw, while the session label below is escaped so its
                // characters cannot be read as markup.
                sb.append(":f:(128,128,128)}");
            }
            String label = owner.getSession().getLabel(item);
            if (label != null) {
                sb.append(" [");
                sb.append(StyledLabelUtil.escape(label));
                sb.append("]");
            }
            clearStyleRanges();
            text = sb.toString();
            String flatText = flattenNewlines(text);
            if (owner.isQuickSearchEnabled() && owner.getQuickSearch().getOptions().isHighlighting()) {
                StyledLabelBuilder.setStyledText(this, flatText);
            } else {
                StyledLabelUtil.applyStyledText(this, flatText);
            }
        } else {
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        }
    }

    private String flattenNewlines(String s) {
        // A CR LF pair is reduced to LF first, so it becomes one space, not two: "a\r\nb" gives "a
        // b".
        return s.replace("\r\n", "\n").replace('\r', ' ').replace('\n', ' ');
    }

    @Override
    public String getDisplayName() {
        return (text != null ? StyledLabelUtil.stripStyles(text) : getText());
    }
}
