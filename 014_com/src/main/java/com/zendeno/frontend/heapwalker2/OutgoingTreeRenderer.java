/*
 * Renders the three-column outgoing-reference tree and supplies its legend text. Each cell request
 * is routed by node type. Placeholder nodes go to an object node renderer, primitive array
 * elements go to a primitive array renderer, and every other node gets the inherited reference
 * rendering. The help legend puts two outgoing-specific entries ahead of the inherited ones, while
 * the extra-info, summary and notes sections stay empty.
 */
package com.zendeno.frontend.heapwalker2;

import java.awt.Component;

import javax.swing.JTree;

import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectTreeCellRenderer;

public class OutgoingTreeRenderer extends AbstractReferenceRenderer {

    /**
     * Passed to the superclass constructor; the column getters below return indices 0 to 2 within
     * this count.
     */
    private static final int COLUMN_COUNT = 3;
    private static final int FIRST_COLUMN = 0;
    private static final int SECOND_COLUMN = 1;
    private static final int THIRD_COLUMN = 2;

    /**
     * Both helper renderers are created once per tree renderer and reused for every matching cell.
     */
    private ObjectNodeRenderer nodeRenderer;
    private PrimitiveArrayRenderer valueRenderer;

    public OutgoingTreeRenderer(HeapWalkerView view, RendererSettings rendererSettings) {
        super(view, rendererSettings, COLUMN_COUNT);
        nodeRenderer = new ObjectNodeRenderer(view);
        valueRenderer = new PrimitiveArrayRenderer();
    }

    @Override
    protected int getFirstColumn() {
        return FIRST_COLUMN;
    }

    @Override
    protected int getSecondColumn() {
        return SECOND_COLUMN;
    }

    @Override
    protected int getThirdColumn() {
        return THIRD_COLUMN;
    }

    @Override
    protected boolean isRootOnly() {
        return false;
    }

    @Override
    protected Component getRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // These node kinds are caught before the inherited path, so they never reach the
        // superclass reference rendering.
        if (value instanceof PlaceholderNode) {
            return nodeRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        }
        if (value instanceof PrimitiveArrayEntry) {
            return valueRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        }
        return super.getRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }

    @Override
    public void addHelpText(LegendSection legend) {
        ObjectTreeCellRenderer.addLegend(legend, "When you expand the node, you can follow <b>outgoing reference "
                + "chains</b> originating from this object.");
        // The icon field is inherited from the superclass; the inherited help entries are added
        // after these two.
        legend.addEntry(LegendEntry.ofIcon(icon, "Outgoing reference",
                    "The parent node holds a reference to the object described after this icon. The "
                    + "reference mechanism is described in front of the icon."));
        super.addHelpText(legend);
    }

    @Override
    public void addExtraInfo(LegendSection legend) {
        // none
    }

    @Override
    public void addSummary(LegendSection legend) {
        // none
    }

    @Override
    public void addNotes(LegendSection legend) {
        // none
    }

    /**
     * Toggles only the first column's component; the other two columns keep their visibility.
     */
    public void setHelpVisible(boolean visible) {
        getColumnComponent(FIRST_COLUMN).setVisible(visible);
    }
}
