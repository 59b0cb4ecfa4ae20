package com.zendeno.frontend.heapwalker;

import com.welneria.framework.image.ExportUtils;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractTreeSelector extends AbstractSelectorPanel
{

	/**
	 * This duplicates owner but is only usable after super() returns. createRenderer must use
	 * owner instead.
	 */
	final SelectionStep owner9;

	public AbstractTreeSelector(final SelectionStep selectionStep, JPanel panel,
			List items, String string)
	{
		super(selectionStep, panel, string, items, string + ':');
		owner9 = selectionStep;
	}

	protected abstract List getNodes(Object item);

    @Override
    protected Object[] toItems(Object item)
    {
        return getNodes(item).toArray();
    }

    /**
     * Only JLabel and JPanel components are exported. Any other component is silently skipped.
     */
    @Override
    protected void writeItem(Object item, PrintWriter writer, File file)
    {
        TreeNodeListRenderer renderer = new TreeNodeListRenderer(owner9);
        JList dummyList = new JList();
        for (Iterator nodes = getNodes(item).iterator(); nodes.hasNext();)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.next();
            Component c = renderer.getListCellRendererComponent(dummyList, node, 0, false, false);
            if (c instanceof JLabel)
            {
                ExportUtils.writeLabel(writer, (JLabel) c, file);
            }
            else if (c instanceof JPanel)
            {
                ExportUtils.writePanel(writer, (JPanel) c, file);
            }
        }
    }

    // Called from the superclass constructor, before owner9 is assigned
    @Override
    protected ListCellRenderer createRenderer()
    {
        return new TreeNodeListRenderer(owner);
    }
}
