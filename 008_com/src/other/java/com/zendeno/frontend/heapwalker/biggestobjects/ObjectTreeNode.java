/*
 * Builds nodes for a biggest-objects tree, each wrapping a heap item and taking its size mode from
 * the model. In size mode, a node's layout size starts as the item's retained size. Its level is
 * set from its depth when it is attached, and a parent that is still a leaf loses its own shallow
 * size. Overflow, the short class name and an HTML tooltip with object ID, retained size,
 * percentage and depth are read through the model's view and its snapshot settings.
 */
package com.zendeno.frontend.heapwalker.biggestobjects;

import com.sylanex.gui.widgets.nodes.LevelLimit;
import com.sylanex.gui.widgets.nodes.NodeLayout;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.ui.window.SizeFormatter;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.references.nodes.PlaceholderNode;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;
import com.zendeno.frontend.objecttree.view.AbstractObjectNode;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class ObjectTreeNode extends AbstractObjectNode<BiggestObjectsTreeModel>
{
	private BiggestObjectsTreeModel model;

	public ObjectTreeNode(HeapItemDump item, BiggestObjectsTreeModel model)
	{
		super(item);
		this.model = model;
		// The layout must exist before its size is written below; a null item or non-size mode
		// leaves the size untouched.
		initNodeLayout();
		if (item != null && isSizeMode())
			getNodeLayout().size = item.getRetainedSize();
	}

	@Override
	public BiggestObjectsTreeModel getModel2()
	{
		return model;
	}

	@Override
	protected boolean canHaveOverflow(HeapItemDump item)
	{
		return item.hasOutgoingReferences();
	}

	@Override
	public void setParent(MutableTreeNode node)
	{
		super.setParent(node);
		if (isSizeMode())
		{
			// Level is path length minus one, so a root gets 0 and a node whose path holds four
			// nodes gets 3.
			getNodeLayout().level = new LevelLimit(getPath().length - 1);
			if(node != null && node.isLeaf())
			{
				// the parent's own shallow size is not part of the space shared by its children
				ObjectTreeNode parent = (ObjectTreeNode) getParent();
				HeapItemDump item = parent.getHeapObject();
				if(item != null)
					parent.getNodeLayout().size -= item.getShallowSize();
			}
		}
	}

	@Override
	protected boolean isSizeMode()
	{
		return model != null && model.isSizeBased();
	}

	@Override
	public boolean isOverflow()
	{
		// Because && binds tighter than ||, either a lone placeholder child or a depth of 25 or
		// more levels below the base makes the node overflow.
		return getChildCount() == 1 && getChildAt(0) instanceof PlaceholderNode || getObjectCount() >= 25;
	}

	private int getObjectCount()
	{
		try
		{
			NodeLayout data = getNodeLayout();
			if (data.level == null)
				return 0;
			// Depth is relative to the tree panel's base level, e.g. level 30 with base 5 gives
			// 25, which trips the overflow limit; any failure logs the node's path and counts as
			// 0.
			return (int) data.level.getValue() - getContext().getTreePanel().getBaseLevel();
		}
		catch (Exception e)
		{
			System.err.println(new TreePath(getPath()));
			e.printStackTrace();
			return 0;
		}
	}

	private BiggestObjectsView getContext()
	{
		// The cast requires the model's view to be a BiggestObjectsView.
		return (BiggestObjectsView) model.getView();
	}

	@Override
	public String getSimpleName()
	{
		String s = getFullName();
		// Keeps the text after the last dot, so a.b.Outer gives Outer; a name without a dot is
		// returned whole.
		int p = s.lastIndexOf('.');
		if (p > -1)
			s = s.substring(p + 1);
		return s;
	}

	@Override
	public String getTooltip()
	{
		StringBuilder sb = new StringBuilder("<html><b>");
		sb.append(getFullName());
		sb.append("</b><br>");
		BiggestObjectsView view = getContext();
		HeapItemDump item = getHeapObject();
		if(view.getSnapshot().isShowObjectIds()) {
			sb.append("<br>Object ID: ");
			sb.append(view.getOwner().describeObject(item));
		}
		long size = item.getRetainedSize();
		SizeFormatter.appendSize(sb, size, ColumnType.SIZE, view.getSnapshot().getSizeFormat());
		String percentage = getPercentage();
		// An empty percentage string leaves out the parentheses.
		if (percentage.length() > 0)
		{
			sb.append(" (");
			sb.append(percentage);
			sb.append("%)");
		}
		sb.append("<br>Depth: ");
		// If the level is missing or unreadable, the path is logged and the tooltip still ends
		// with " levels" without a number.
		try
		{
			sb.append((int) getNodeLayout().level.getValue());
		}
		catch (Exception e)
		{
			System.err.println(new TreePath(getPath()));
			e.printStackTrace();
		}
		sb.append(" levels");
		return sb.toString();
	}

	@Override
	protected AbstractSelectionPanel getModel()
	{
		return getContext().getOwner();
	}
}
