/*
 * Renders tree rows for the biggest-objects view and supplies its legend entries. Each row's
 * values get an extra count cell. The row icon switches to a class-loader or class icon according
 * to the owner view's current grouping mode, which is read again on every icon request.
 */
package com.zendeno.frontend.biggestobjects;

import com.welneria.framework.gui.tables.TreeTable;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.Sourced;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.table.bar.CountSizeRenderer;
import com.zendeno.frontend.heapwalker.tree.InstanceNodeView;
import com.zendeno.frontend.heapwalker.tree.ObjectSetTreeView;
import com.zendeno.frontend.heapwalker.tree.ObjectTreeNode;
import com.zendeno.frontend.ui.components.tree.TreeIcons;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.TreeCellRenderer;

import static com.zendeno.frontend.heap.walker.Messages.buildHtml;
import static com.zendeno.frontend.heap.walker.Messages.getHtml;
import static com.zendeno.frontend.heap.walker.Messages.getString;

public class BiggestObjectsRenderer extends InstanceNodeView
{
	public static final Icon classGroupIcon = TreeIcons.classIcon;
	public static final Icon classLoaderIcon = DialogUtil.getIcon("class_loader_16.png");

	/**
	 * Adds the two expand hints first, choice index 0 for object and 1 for class, then one entry
	 * for each grouping icon.
	 */
	public static void addLegend(LegendSection builder)
	{
		addLegendEntries(builder, getExpandHint(0), getExpandHint(1));
		builder.addEntry(LegendEntry.ofIcon(classGroupIcon, getString("legend.class.grouping"),
				getHtml("legend.class.grouping",
						"This node occurs when grouping the dominator tree by class names<p>In that case, all references from classes " +
								"with the same class name are grouped on the same level.</p>")));
		builder.addEntry(LegendEntry.ofIcon(classLoaderIcon, getString("legend.class.loader"),
				getHtml("legend.class.loader",
						"This node occurs when class loader grouping is activated.<p>In that case, the top-level nodes show class " +
								"loader instances that have loaded their immediate children.</p>")));
	}

	/**
	 * The message's choice pattern turns the index into the word object or class, so only 0 and 1
	 * are meaningful.
	 */
	private static String getExpandHint(int index)
	{
		return buildHtml("legend.expand.biggest.object",
				"When you expand the node, you can follow <b>outgoing reference chains in the dominator tree</b> to retained objects originating from this {0,choice,0#object|1#class}.").
			format(index);
	}

	public BiggestObjectsRenderer(BiggestObjectsView2 owner, TreeTable tree, TreeCellRenderer base)
	{
		super(owner, tree, base);
	}

	/**
	 * Calls super.getView() rather than getView(). getView is overridden below to return this
	 * method's result, so the two never recurse into each other.
	 */
	protected BiggestObjectsView2 getOwner()
	{
		return (BiggestObjectsView2) super.getView();
	}

	@Override
	protected void addInstanceValues(HeapItem object, ArrayList<Object> results)
	{
		super.addInstanceValues(object, results);
		// Appended after the inherited values, so the count becomes the last cell of the row.
		results.add(getCountFor(object));
	}

	private Object getCountFor(HeapItem object)
	{
		// Items that are not Sourced show the not-available marker instead of a number.
		return object instanceof Sourced ? ((Sourced) object).getId() : CountSizeRenderer.NOT_AVAILABLE;
	}

	@Override
	protected Icon getIconFor(Object node)
	{
		GroupMode mode = getOwner().createColumnActions().getGrouping();
		if (node instanceof ObjectTreeNode)
		{
			ObjectTreeNode treeNode = (ObjectTreeNode) node;
			// Class-loader grouping is checked first, so with both modes on every object node gets
			// the class-loader icon.
			if (mode.isGroupByClassLoader())
				return classLoaderIcon;
			if (mode.isGroupByClass())
			{
				HeapItem object = treeNode.getObject();
				// Static Sourced items get the inherited class-object icon; any other item gets
				// the class-grouping icon.
				return object instanceof Sourced && ((Sourced) object).isStatic() ?
						classObjectIcon : classGroupIcon;
			}

		}
		// Non-object nodes, and object nodes when no grouping is on, use the inherited icon.
		return super.getIconFor(node);
	}

	@Override
	protected ObjectSetTreeView getView()
	{
		return getOwner();
	}
}
