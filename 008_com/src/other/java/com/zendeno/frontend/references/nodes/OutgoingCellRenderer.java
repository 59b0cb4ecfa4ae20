/*
 * Renders reference tree rows as several labels: a name cell, an icon column chosen by the
 * reference's dominance and a label cell with optional address and user label. Other row kinds are
 * passed whole to a separate node renderer or an object-cell renderer. Subclasses pick which
 * column holds which part and whether short names are used. One cells array is filled in for each
 * row and passed to the multi-label base renderer, so filling and painting must happen within the
 * same call.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.views.references.menus.MenuNodeRenderer;
import com.zendeno.frontend.objecttree.view.ObjectNodeRenderer;
import com.sylanex.ui.widgets.LabelRenderers;
import com.sylanex.ui.widgets.Strings;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;

public abstract class OutgoingCellRenderer extends LabelRenderers.MultiLabelTreeRenderer
{
    private static final Icon singleIcon = GuiHelper.loadIcon("outgoing_single_16.png");
    private static final Icon equivalentAncestorIcon = GuiHelper.loadIcon("outgoing_single_equivalent_ancestor_16.png");
    private static final Icon dominantIcon = GuiHelper.loadIcon("outgoing_single_dominant_16.png");

    private HeapWalkerView context;
    private ReferenceMenuOwner settings;
    /**
     * Holds one string per column; it is reused for every row, not allocated per call.
     */
    private String[] cells;
    private ObjectNodeRenderer nodeRenderer;
    private ObjectCellRenderer referenceRenderer;

    protected OutgoingCellRenderer(HeapWalkerView view, ReferenceMenuOwner owner,
                                   int columns)
    {
        super(columns);
        context = view;
        settings = owner;
        cells = new String[columns];
        nodeRenderer = new ObjectNodeRenderer();
        referenceRenderer = new ObjectCellRenderer(view, owner);
        // The icon column shows only an icon, so its text is cleared once here.
        getLabels()[getIconColumn()].setText(""); 

        setOverrideForeground(null);
        setOverrideFont(null);
        setOverrideBackground(null);

        // once the renderer gets a parent, the node renderer is added to the same parent
        addHierarchyListener(new HierarchyListener()
        {
            public void hierarchyChanged(HierarchyEvent event)
            {
                if ((event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)
                    event.getChangedParent().add(nodeRenderer);
            }
        });
    }

    protected abstract int getNameColumn();
    protected abstract int getIconColumn();
    protected abstract int getLabelColumn();
    
    protected abstract boolean usesShortNames();
    
    public HeapWalkerView getContext()
    {
        return context;
    }
    
    public JLabel getLabel()
    {
        return getLabels()[getLabelColumn()];
    }

    protected String[] getCells()
    {
        return cells;
    }
    
    public Component getTreeCellRendererComponent(JTree tree, Object object, 
                                                  boolean isSelected, boolean expanded, boolean leaf, 
                                                  int row, boolean hasFocus)
    {
        // The order of the checks matters: string-value and menu rows are returned from their own
        // renderers before any cells are filled, and only ReferenceNode rows rewrite the cells
        // before the base renderer draws them.
        if (object instanceof StringValueNode)
            return nodeRenderer.getTreeCellRendererComponent(tree, object, isSelected, expanded, leaf, row, hasFocus);
        if (object instanceof MenuNodeRenderer)
            return referenceRenderer.getTreeCellRendererComponent(tree, object, isSelected, expanded, leaf, row, hasFocus);
        if (object instanceof ReferenceNode) 
            updateRow((ReferenceNode) object);
        return super.getTreeCellRendererComponent(tree, cells, isSelected, expanded, leaf, row, hasFocus);    
    }
    
    protected void updateRow(ReferenceNode node)
    {
        updateName(node);
        updateIcon(node);
        updateLabel(node);
    }

    private void updateName(ReferenceNode node)
    {
        // Every ReferenceNode rendered here must also be a LabeledNode, or the cast throws. A
        // trailing space separates the name from the next column.
        cells[getNameColumn()] = ((LabeledNode) node).createLabel(usesShortNames(), shouldShowPercent()).getText() + " ";
    }

    private void updateIcon(ReferenceNode node)
    {
        Icon icon;
        // Dominance wins over an equivalent ancestor; a node with neither gets the
        // single-reference icon.
        if (node.isDominantReference()) 
            icon = dominantIcon;
        else if (node.hasEquivalentAncestor()) 
            icon = equivalentAncestorIcon;
        else
            icon = singleIcon;
        getLabels()[getIconColumn()].setIcon(icon);
    }

    private void updateLabel(ReferenceNode node)
    {
        HeapItemDump heapObject = node.getHeapObject();

        StringBuilder builder = new StringBuilder();
        // Two leading spaces indent the label. The address is added only when the owner's address
        // setting is on and is wrapped in brace markup with a colour triple.
        builder.append("  ");
        builder.append(heapObject.getReferenceLabel(usesShortNames()));
        if (settings.isShowObjectAddresses())
        {
            builder.append(" {");
            builder.append(context.getObjectAddress(heapObject));
            builder.append(":f:(128,128,128)}");
        }
        String label = context.getObjectLabel(heapObject);
        if (label != null)
        {
            builder.append(" [");
            // The user label is escaped so its characters are not read as label markup.
            builder.append(Strings.escape(label));
            builder.append("]");
        }
        cells[getLabelColumn()] = builder.toString();
    }

    /**
     * Read from the main window's heap table settings on every row, so toggling percentages there
     * changes the next repaint here.
     */
    private boolean shouldShowPercent()
    {
        return context.getMainWindow().getHeapTableView().getViewSettings().isShowPercentages();
    }
}
