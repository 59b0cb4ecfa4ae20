/*
 * Specialises the selector for items whose entries are tree nodes. getNodes supplies the nodes for
 * both the on-screen list and the HTML export, and TreeNodeListRenderer draws each node in either
 * case.
 */
package com.zendeno.frontend.heapwalker;

import com.selmevel.ui.html.HtmlUtils;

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

	final SelectionStep owner9;

	public AbstractTreeSelector(final SelectionStep selectionStep, JPanel panel,
			List items, String string)
	{
		// The title passed in becomes the combo label text, and the same text with a colon is the
		// fixed label shown when there is at most one item.
		super(selectionStep, panel, string, items, string + ':');
		owner9 = selectionStep;
	}

	protected abstract List getNodes(Object item);

    @Override
    protected Object[] toItems(Object item)
    {
        return getNodes(item).toArray();
    }

    @Override
    protected void writeItem(Object item, PrintWriter writer, File file)
    {
        // A fresh renderer and dummy list serve only to obtain each node's component; nodes must
        // be DefaultMutableTreeNode or the cast fails.
        TreeNodeListRenderer renderer = new TreeNodeListRenderer(owner9);
        JList dummyList = new JList();
        for (Iterator nodes = getNodes(item).iterator(); nodes.hasNext();)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.next();
            Component c = renderer.getListCellRendererComponent(dummyList, node, 0, false, false);
            if (c instanceof JLabel)
            {
                HtmlUtils.printLabel(writer, (JLabel) c, file);
            }
            else if (c instanceof JPanel)
            {
                // For composite cells only visible child labels are printed, separated by spaces,
                // and the row ends with a line break; components of any other type print nothing.
                for (Component child : ((JPanel) c).getComponents())
                {
                    if (child instanceof JLabel && child.isVisible())
                        writer.print(HtmlUtils.escapeHtml(((JLabel) child).getText()) + " ");
                }
                writer.print("<br />\n");
            }
        }
    }

    // Called from the superclass constructor, before owner9 is assigned
    @Override
    protected ListCellRenderer createRenderer()
    {
        // Uses the inherited owner, which the superclass assigns before calling this method.
        return new TreeNodeListRenderer(owner);
    }
}
