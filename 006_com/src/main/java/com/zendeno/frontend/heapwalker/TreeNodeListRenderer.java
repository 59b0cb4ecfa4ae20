/*
 * Lets heap walker tree nodes be drawn in a JList by choosing a tree cell renderer for each value
 * and calling it against a private JTree. It also acts as the reference view context handed to
 * several of those renderers, and it reports that details are shown.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.tree.objects.CutoffCellRenderer;
import com.zendeno.frontend.heapwalker.references3.ArrayItemNode;
import com.zendeno.frontend.heapwalker.references3.ArrayItemRenderer;
import com.zendeno.frontend.heapwalker.references3.FieldCellRenderer;
import com.zendeno.frontend.heapwalker.references3.FieldNode;
import com.zendeno.frontend.heapwalker.references3.ReferenceCellRenderer;
import com.zendeno.frontend.heapwalker.references3.IncomingReferenceNode;
import com.zendeno.frontend.heapwalker.references3.OutgoingReferenceNode;
import com.zendeno.frontend.heapwalker.references3.OutgoingReferenceRenderer;
import com.zendeno.frontend.heapwalker.references3.ReferenceViewContext;
import com.zendeno.frontend.heapwalker.references3.TreeNodeBase;
import com.zendeno.frontend.heapwalker.references3.ValueRenderer;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.tree.TreeCellRenderer;

class TreeNodeListRenderer implements ReferenceViewContext, ListCellRenderer
{
    private ValueRenderer defaultRenderer;
    private ReferenceCellRenderer folderRenderer;
    private OutgoingReferenceRenderer tableRenderer;
    private FieldCellRenderer listRenderer;
    private ArrayItemRenderer groupRenderer;
    private CutoffCellRenderer leafRenderer;
    /**
     * Only passed to the tree renderers, which require a JTree argument; it is never displayed.
     */
    private JTree tree;

	final SelectionStep owner;

	/**
	 * All renderers are built once per instance from the step's view and reused for every cell.
	 */
	TreeNodeListRenderer(final SelectionStep selectionStep)
	{
		owner = selectionStep;
		HeapWalkerView walker = selectionStep.getWalker();
        defaultRenderer = new ValueRenderer(walker, this);
        folderRenderer = new ReferenceCellRenderer(walker, this);
        // Only the incoming-reference renderer is switched to list mode.
        folderRenderer.setListMode(true);
        tableRenderer = new OutgoingReferenceRenderer(walker, this);
        listRenderer = new FieldCellRenderer(walker);
        groupRenderer = new ArrayItemRenderer();
        leafRenderer = new CutoffCellRenderer();
        tree = new JTree();
	}

	@Override
	public boolean showDetails()
    {
        return true;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        TreeCellRenderer renderer;
        // The checks run in order, so a value matching several types gets the first listed
        // renderer; other TreeNodeBase values fall to the cutoff renderer, and non-node values to
        // the value renderer.
        if (value instanceof IncomingReferenceNode)
        {
            renderer = folderRenderer;
        }
        else if (value instanceof OutgoingReferenceNode)
        {
            renderer = tableRenderer;
        }
        else if (value instanceof FieldNode)
        {
            renderer = listRenderer;
        }
        else if (value instanceof ArrayItemNode)
        {
            renderer = groupRenderer;
        }
        else if (value instanceof TreeNodeBase)
        {
            renderer = leafRenderer;
        }
        else
        {
            renderer = defaultRenderer;
        }
        // Each cell is drawn as a collapsed leaf in row 0 whatever its list index, with the list's
        // selection and focus state passed through.
        return renderer.getTreeCellRendererComponent(tree, value, isSelected, false, true, 0, cellHasFocus);
    }
}
