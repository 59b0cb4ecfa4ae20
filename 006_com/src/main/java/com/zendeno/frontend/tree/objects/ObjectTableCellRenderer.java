/*
 * Renders table cells holding a HeapItemDump as styled text. The text is the class display name
 * for concrete classes or the item name otherwise, then an optional grey object description, then
 * an optional bracketed label from the heap walker view. Any other value goes to the highlighting
 * superclass.
 */
package com.zendeno.frontend.tree.objects;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;

import javax.swing.JTable;

public class ObjectTableCellRenderer extends HighlightTableCellRenderer
{
    private ObjectTreePanel view;

    public ObjectTableCellRenderer(ObjectTreePanel view)
    {
        this.view = view;
    }
    
    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        if (value instanceof HeapItemDump)
        {
            StringBuilder text = new StringBuilder();
            HeapItemDump item = (HeapItemDump)value;
            if(item.getKind() == HeapItemType.CONCRETE_CLASS)
            {
                text.append(item.getClassInfo().getDisplayName());
            }
            else
            {
                text.append(item.getName());
            }
            
            if(view.getSettings().isShowObjectIds())
            {
                // The description sits inside {...:f:(128,128,128)} markup so it is drawn in grey;
                // it appears only while the show-object-ids setting is on.
                text.append(" {");
                text.append(view.getOwner().describe(item));
                text.append(":f:(128,128,128)}");
            }
            String idText = view.getHeapWalkerView().getObjectLabel(item);
            if (idText != null)
            {
                text.append(" [");
                text.append(StyledLabelUtil.escape(idText));
                text.append("]");
            }
            
            // Clears ranges from the previous cell before applying the new text, since the
            // renderer is reused.
            clearStyleRanges();
            StyledLabelBuilder.setStyledText(this, text.toString());
        }
        else
        {
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        }
    }
}
