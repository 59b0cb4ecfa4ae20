/*
 * Renders object-tree rows. Each BaseTreeNode contributes its model and its size, or -1 when the
 * session hides sizes. Class objects get the class icon and other instances the object icon. A
 * class-node highlight is replaced by the object-node style. The static addLegend adds three
 * legend entries for these icons and for cutoff nodes.
 */
package com.zendeno.frontend.j.c.e.f.g.objects;

import com.welneria.framework.gui.tree.ValueSource;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree.CallTreeCellRenderer2;
import com.zendeno.frontend.calltree.DescriptionKeys;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.views.general.stacktrace.StackTraceKeys;

import java.util.ArrayList;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class ObjectTreeCellRenderer extends CallTreeCellRenderer2
{
	private static final Icon OBJECT_ICON = IconLoader.load("object_16.png");
	/**
	 * Public so other renderers can show the same class-object icon.
	 */
	public static final Icon CLASS_ICON = IconLoader.load("class_object_16.png");

	private AbstractTreeView owner;

	/**
	 * The caller's type text is appended to both descriptions. For the class entry, every match of
	 * "object" is replaced by "class" through a regex replace.
	 */
	public static void addLegend(LegendSection section, String type)
	{
		section.addEntry(LegendEntry.ofIcon(
				OBJECT_ICON,
				"Instance in current object set",
				"This node only occurs at the top-level and represents an instance in the current object set.<p>" + type));
		section.addEntry(LegendEntry.ofIcon(
				CLASS_ICON,
				"Class object in current object set",
				"This node only occurs at the top-level and represents an instance of type <tt>java.lang.Class</tt> that is part of the current object set.<p>" + type.replaceAll("object", "class")));
		// The cutoff entry reuses CutoffCellRenderer's icon and is given order 10.
		section.addEntry(LegendEntry.ofIcon(CutoffCellRenderer.ICON,
						"Cutoff node",
						"In order to keep the UI responsive, ZendeNo only shows a small number of top-level objects." +
						"<p>Clicking on the hyperlink in the node will add more top-level objects. The block size of the " +
						"number of added instances can be configured in the view settings.").withOrder(10));
	}

	/**
	 * Only the CLASS kind selects the class icon. Every other kind falls back to the object icon.
	 */
	public static Icon iconFor(BaseTreeModel n)
	{
		if (n.getKind() == HeapObjectType.CLASS) {
			return CLASS_ICON;
		} else {
			return OBJECT_ICON;
		}
	}

	public ObjectTreeCellRenderer(AbstractTreeView owner, ValueSource valueSource, TreeCellRenderer peer)
	{
		super(valueSource, peer);
		this.owner = owner;
	}

	protected AbstractTreeView getOwner()
	{
		return owner;
	}

	@Override
	protected void collectChildren(Object value, JTree tree, ArrayList<Object> out)
	{
		// Values that are not BaseTreeNode contribute nothing to the output.
		if (value instanceof BaseTreeNode) {
			BaseTreeModel n = ((BaseTreeNode) value).getNode();
			addValues(n, out);
		}
	}

	/**
	 * Always adds exactly two values, the model and then the size, so later columns keep their
	 * positions. Subclasses may override this to add more.
	 */
	protected void addValues(BaseTreeModel n, ArrayList<Object> out)
	{
		out.add(n);
		if (owner.getSession().isShowingSizes()) {
			out.add(n.getSize());
		} else {
			// -1 stands for a size that is not shown, so the slot is still filled.
			out.add(-1L);
		}
	}

	/**
	 * Non-BaseTreeNode values get no icon.
	 */
	@Override
	protected Icon getHotspotIcon(Object value)
	{
		if (value instanceof BaseTreeNode) {
			BaseTreeNode n = (BaseTreeNode) value;
			return iconFor(n.getNode());
		} else {
			return null;
		}
	}

	@Override
	public void highlightNodes(DefaultMutableTreeNode node, Set<Object> styles)
	{
		super.highlightNodes(node, styles);
		// remove returns true only when the style was present, so the object style is added only
		// in place of a class-node style.
		if (styles.remove(StackTraceKeys.CLASS_NODE)) {
			styles.add(DescriptionKeys.OBJECT_NODE);
		}
	}
}
