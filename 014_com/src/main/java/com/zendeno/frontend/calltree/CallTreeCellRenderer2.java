/*
 * Renders call tree rows and treats nodes that sit directly under the root as a special case.
 * Those nodes get column preparation and the hotspot icon, and their value is the array of
 * children gathered by the subclass's collectChildren. Deeper nodes render their user object.
 * Values in tree column 1 are converted to long and written into the state of the
 * StackTraceRenderer in the table's column 2. highlightNodes collects legend keys, tagging
 * top-level nodes with TOP_LABEL and deeper nodes with NESTED_LABEL.
 */
package com.zendeno.frontend.calltree;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import com.welneria.framework.gui.columns.ColumnSpec;
import com.welneria.framework.gui.quicksearch.SearchableTreeRenderer;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ui.table.stacktrace.StackTraceRenderer;
import com.zendeno.frontend.treelegend.TreeNodeHighlighter;

public abstract class CallTreeCellRenderer2 extends SearchableTreeRenderer implements TreeNodeHighlighter
{
	public static final Icon hotspotIcon = IconLoader.loadIcon("hotspot_16.png");
	
	public static final String TOP_LABEL = "Top";
	public static final String NESTED_LABEL = "Nested";

	public CallTreeCellRenderer2(ColumnSpec columnSpec, TreeCellRenderer delegate)
	{
		super(columnSpec, delegate);
	}

	protected abstract void collectChildren(Object obj, JTree tree, ArrayList<Object> children);

	public StackTraceRenderer getHeaderRenderer()
	{
		// getColumn3(1) resolves to table column 2, because getColumn3 adds one to its index.
		return (StackTraceRenderer) getColumn3(1).getCellRenderer();
	}

	protected TableColumn getColumn3(int index)
	{
		// Shifts the index by one, so index 0 maps to table column 1 and index 1 maps to table
		// column 2.
		return getTable().getColumnModel().getColumn(index+1);
	}

	@Override
	public Object convertValue(Object value, JTree tree)
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		TreeNode parentSite = node.getParent();
		// The root node has no parent and renders no value.
		if (parentSite == null)
			return null;

		TreeNode grandParent = parentSite.getParent();
		// A parent without its own parent means this node hangs directly under the root.
		if (grandParent == null)
		{
			prepareColumn(value, getColumn3(0));
			
			ArrayList<Object> children = new ArrayList<Object>();
			collectChildren(value, tree, children);

			Icon icon = getHotspotIcon(value);
			// The same icon is set for the closed, open and leaf states.
			applyIcon(icon);
			
			return children.toArray();
		}

		return node.getUserObject();
	}

	private void applyIcon(Icon icon)
	{
		setClosedNodeIcon(icon);
		setOpenNodeIcon(icon);
		setLeafNodeIcon(icon);
	}

	protected Icon getHotspotIcon(Object value)
	{
		return hotspotIcon;
	}

	@Override
	protected Object getColumnValue(JTree tree, Object value, int column, Object userObject)
	{
		if (column == 1)
		{
			// The header renderer's state object is filled with this node's number and returned as
			// the cell value, so the StackTraceRenderer draws it.
			StackTraceRenderer.StackTraceState state = getHeaderRenderer().getState();
			applyValue(state, tree, value, asLong(userObject));
			return state;
		}
		return super.getColumnValue(tree, value, column, userObject);
	}

	private long asLong(Object valueObject)
	{
		// Only Long and Integer are accepted, and an Integer is widened. Any other class throws
		// IllegalStateException with the class name.
		if (valueObject instanceof Long)
			return (Long) valueObject;
		if (valueObject instanceof Integer)
			return (Integer) valueObject;
		
		throw new IllegalStateException("Not a valid number class: " + valueObject.getClass());
	}

	protected void applyValue(StackTraceRenderer.StackTraceState state, JTree tree, Object value, long userObject)
	{
		// The default only stores the number. Subclasses can override this to use the tree or the
		// node as well.
		state.setValue(userObject);
	}
	
	@Override
	public String getToolTip(TreePath path, Rectangle pathBounds, MouseEvent event)
	{
		Object last = path.getLastPathComponent();
		// Renders the node unselected, collapsed, non-leaf, unfocused and as row 0. A component
		// that is a TooltipProvider then computes the text for the mouse position within
		// pathBounds.
		Component c = getTreeCellRendererComponent(getTree(), last, false, false, false, 0, false);
		if (c instanceof TooltipProvider)
		{
			TooltipProvider tr = (TooltipProvider) c;
			return tr.getTooltip(event, pathBounds);
		}
		return super.getToolTip(path, pathBounds, event);
	}

	@Override
	public void highlightNodes(DefaultMutableTreeNode node, Set<Object> highlighted)
	{
		// Uses the same top-level test as convertValue: the node's parent is the root.
		if (node.getParent() != null && node.getParent().getParent() == null)
		{
			StackTraceRenderer header = getHeaderRenderer();
			header.addHighlightKeys(highlighted);
			Object value = getNodeValue(node);
			highlighted.add(value);
			// Adds the header's keys, the node value (the hotspot icon by default), a one-element
			// list holding the hotspot icon, and TOP_LABEL.
			highlighted.add(new ArrayList<Object>(Collections.singleton(getHotspotIcon(node))));
			highlighted.add(TOP_LABEL);
		}
		else
		{
			// For deeper nodes, highlighting is passed on only when the delegate renderer supports
			// it. NESTED_LABEL is added in either case.
			TreeCellRenderer delegate = getDelegate();
			if (delegate instanceof TreeNodeHighlighter)
			{
				((TreeNodeHighlighter) delegate).highlightNodes(node, highlighted);
			}
			highlighted.add(NESTED_LABEL);
		}
	}

	protected Object getNodeValue(DefaultMutableTreeNode node)
	{
		// By default this returns the hotspot icon, so the highlighted value matches the icon
		// shown for the node.
		return getHotspotIcon(node);
	}

}
