/*
 * Table cell renderer that right-aligns an integer id and turns it into text through the selection
 * panel's appendTime. It shows a grey n/a for zero and nothing for null.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class ObjectIdCellRenderer extends HighlightTableCellRenderer {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private AbstractSelectionPanel viewContext;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public ObjectIdCellRenderer(AbstractSelectionPanel viewContext) {
        this.viewContext = viewContext;
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean treeHasFocus, int row, int column) {
        // Cell values must be Integer or null; any other type fails the cast.
        String text = value != null ? formatValue(((Integer) value).intValue()) : "";
        StyledLabelBuilder.setStyledText(this, text);
    }

    private String formatValue(int id) {
        if (id == 0) {
            // Zero has nothing to format, so a greyed n/a is shown using styled-label markup.
            return "{n/a:f:(128,128,128)}";
        } else {
            StringBuilder builder = new StringBuilder();
            // The panel writes the formatted text into the builder.
            viewContext.appendTime(id, builder);

            return builder.toString();
        }
    }
}
