/*
 * Abstract renderer that draws each reference node as three labels: text, a composite icon strip
 * and a size or description column. Subclasses supply the text and icons through the three append
 * methods, which addColumns hands to the shared column helpers.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.CompositeIcon;
import com.zendeno.frontend.references.view.RootLegendHelper;

import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Renders nodes in three columns: label, icons and size.
 */
public abstract class DetailedTreeView extends ReferenceNodeRenderer {
    private static final int COLUMN_COUNT = 3;
    protected static final int COLUMN_LABEL = 0;
    protected static final int COLUMN_ICON = 1;
    protected static final int COLUMN_SIZE = 2;

    private CompositeIcon iconPainter = new CompositeIcon();

    public DetailedTreeView(ReferenceTreeView2 view) {
        super(view, COLUMN_COUNT);
        // The icon column label holds this one shared CompositeIcon from construction on;
        // addColumns does not set the label's icon again.
        getColumnLabel(COLUMN_ICON).setIcon(this.iconPainter);
    }

    @Override
    public JLabel getSizeLabel() {
        return getColumnLabel(COLUMN_SIZE);
    }

    protected abstract void appendDescription(ReferenceNode node, StringBuilder sb);

    protected abstract void appendLabel(ReferenceNode node, StringBuilder sb);

    protected abstract void appendIcons(ReferenceNode node, List<Icon> icons);

    /**
     * Fills the label, icon and size columns.
     */
    @Override
    protected void addColumns(ReferenceNode node) {
        addColumn(COLUMN_LABEL, node, this::appendLabel, false, true);
        addIcons(iconPainter, node, this::appendIcons);
        // The size column gets the description text, with flags the reverse of the label column's.
        addColumn(COLUMN_SIZE, node, this::appendDescription, true, false);
    }

    @Override
    public void collectIcons(DefaultMutableTreeNode value, Set<Object> icons) {
        super.collectIcons(value, icons);
        icons.addAll(iconPainter.getIcons());
        // Only top-level nodes add a legend entry, built from the text currently in the size
        // column.
        if (((ReferenceNode) value).getInfo().isTopLevel()) {
            RootLegendHelper.addLegend(getColumnLabel(COLUMN_SIZE).getText(), icons);
        }
    }

}
