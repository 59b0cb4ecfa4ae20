/*
 * Renders the dominator-tree rows of the biggest-objects view in four columns and provides its
 * legend and label helpers. Static helpers build descriptions and size-with-percentage text from
 * the shared biggest-objects settings. Instance methods read the owner's grouping mode on each
 * update to decide which columns, icons and label style a node gets. A single RetainedSizeModel
 * serves as the size, count and total model and is repointed in updateNode, so it reflects the
 * node most recently updated.
 */
package com.zendeno.frontend.biggestobjects;

import com.welneria.framework.gui.quicksearch.HighlightPainter;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.HeapWalkerBiggestObjectsSettings;
import com.zendeno.views.options.RetainedSizeBase;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.Sourced;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.graph.tree.NodeCellRenderer;
import com.zendeno.frontend.graph.tree.OutgoingReferenceNode;
import com.zendeno.frontend.graph.tree.ReferenceNode;
import com.zendeno.frontend.graph.tree.Selectable;
import com.zendeno.frontend.graph.tree.TreeNodeBase;
import com.zendeno.frontend.graph.actions.FindPathAction;
import com.zendeno.frontend.heapwalker.tree.InstanceNodeView;
import com.zendeno.frontend.heapwalker.tree.ObjectTreeNode;
import com.zendeno.frontend.instanceactions.ShowNodesInGraphAction;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.calltree.legend.SizeBarIcon;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;

import java.text.DecimalFormat;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import static com.zendeno.frontend.heap.walker.Messages.buildHtml;
import static com.zendeno.frontend.heap.walker.Messages.getHtml;
import static com.zendeno.frontend.heap.walker.Messages.getString;

public class DominatorTreeView extends NodeCellRenderer
{
	/**
	 * Formats percentages with at least one integer digit and one decimal, for example 25.0.
	 */
	public static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("#0.0");

	private static final Icon OUTGOING_ICON = DialogUtil.getIcon("outgoing_cumulated_dominant_16.png");

	public static String describe(HeapItem object, boolean useQualifier)
	{
		StringBuilder result = new StringBuilder();
		appendDescription(object, result, useQualifier);
		return result.toString();
	}

	/**
	 * Sourced items get a prefix. Static items get the class label; other items get their count
	 * followed by the loaded-by label when useQualifier is set, otherwise the instances-of label.
	 * A count of 3 yields "3 ", that label, a space, and then the object's own label.
	 */
	public static void appendDescription(HeapItem object, StringBuilder result, boolean useQualifier)
	{
		if (object instanceof Sourced)
		{
			Sourced sourced = (Sourced) object;
			if (sourced.isStatic())
				result.append(getString("objects.class.label"));
			else
			{
				int count = sourced.getId();

				result.append(count);
				result.append(" ");
				result.append(useQualifier ?
				getString("objects.instances.loaded.by.label", count) :
				getString("objects.instances.of.label", count));
			}
			result.append(" ");
		}
		result.append(object.getLabel(true));
	}

	/**
	 * Passes -1 so the percentage base is looked up from the settings.
	 */
	public static String formatSize(TreeNodeBase node, DescriptionContext context)
	{
		return formatSizeWithPercent(node, context, -1);
	}

	public static String formatSizeWithPercent(TreeNodeBase node, DescriptionContext context, long parentSize)
	{
		final String result;
		// Text is produced only when the retained size bar setting is on, and for reference nodes
		// only when they are highlighted; every other case returns an empty string.
		if (isRetainedSizeShown().isShowRetainedSizeBar() &&
			(!(node instanceof ReferenceNode) || ((ReferenceNode) node).isHighlighted()))
		{
			// A negative parentSize means the caller supplied none, so it is derived from the
			// percentage-base setting.
			if (parentSize < 0)
				parentSize = getParentSize(node, context);
			StringBuilder builder = new StringBuilder();
			long size = node.getObject().getSize();
			ValueFormatter.appendValue(builder, size, StatisticsUnit.SIZE, isRetainedSizeShown().getSizeScale());
			// The percentage is skipped for a zero or negative base, which avoids division by
			// zero. A size of 250 against a base of 1000 appends " (25.0%)".
			if (parentSize > 0)
				builder.append(" (").append
						(PERCENT_FORMAT.format(
								100.0 * size / parentSize)).append("%)");
			result = builder.append(' ').toString();
		}
		else
			result = "";
		return result;
	}

	private static long getParentSize(TreeNodeBase node, DescriptionContext context)
	{
		long size;
		// The top-level-object base uses path element 1, the ancestor just below the root, so the
		// node must be at least one level under the root. Any other base uses the root node's
		// total size.
		if (isRetainedSizeShown().getPercentageBase() == RetainedSizeBase.TOP_LEVEL_OBJECT)
			size = getParentObject(node).getSize();
		else
			size = context.getRootNode().getTotalSize();
		return size;
	}

	private static HeapItem getParentObject(TreeNodeBase node)
	{
		return ((TreeNodeBase) node.getPath()[1]).getObject();
	}

	/**
	 * Returns the biggest-objects settings object, which holds the bar flag, size scale and
	 * percentage base read by the methods above.
	 */
	private static HeapWalkerBiggestObjectsSettings isRetainedSizeShown()
	{
		return ConfigManager.getInstance().getProbeConfig().getBiggestObjectsSettings();
	}

	private static final int COLUMN_COUNT = 4;
	private static final int TREE_COLUMN = 0;
	private static final int SIZE_COLUMN = 1;
	private static final int PERCENT_COLUMN = 2;
	/**
	 * Evaluates to 3, the last of the four columns.
	 */
	public static final int RETAINED_COLUMN = COLUMN_COUNT - 1;

	/**
	 * One model acts as the size, count and total model and is repointed at the current node on
	 * each update.
	 */
	private RetainedSizeModel sizeBar;
	private BiggestObjectsView2 owner;

	public DominatorTreeView(BiggestObjectsView2 owner, Selectable selectable)
	{
		super(owner.getSession(), selectable, COLUMN_COUNT);

		this.owner = owner;

		sizeBar = new RetainedSizeModel();
		// The same object is registered in all three roles, so setting its source and total
		// updates every role at once.
		attachSizeModel(sizeBar);
		attachCountModel(sizeBar);
		attachTotalModel(sizeBar);
	}

	@Override
	protected int getTextColumn()
	{
		return SIZE_COLUMN;
	}

	@Override
	protected int getIconColumn() { return PERCENT_COLUMN; }

	@Override
	protected int getLabelColumn()
	{
		return RETAINED_COLUMN;
	}

	@Override
	protected void updateNode(ReferenceNode node)
	{
		// The text and icon columns are hidden whenever updateIcon is false. That happens under
		// class grouping, or for children of object nodes under class-loader grouping.
		HighlightPainter[] components = getColumnComponents();
		boolean shouldUpdateText = updateIcon(node);
		components[getTextColumn()].setVisible(shouldUpdateText);
		components[getIconColumn()].setVisible(shouldUpdateText);
		// The bar icon and size cell are prepared before the inherited update runs.
		sizeBar.setIcon(iconFor(node));
		updateSizeCell(node);
		super.updateNode(node);
	}

	private void updateSizeCell(ReferenceNode node)
	{
		// Slot 0 matches TREE_COLUMN and receives the size text, which is empty when the bar
		// setting is off or the node is not highlighted.
		getLabels2()[0] = formatSize(node, getContext());

		// The model gets a source only for highlighted nodes with the bar setting on. Clearing it
		// otherwise makes the bar report no children and zero width.
		if (updateText(node))
		{
			sizeBar.setSource(node.getObject());
			sizeBar.setTotalSize(getParentSize(node, getContext()));
		}
		else
			sizeBar.setSource(null);
	}

	private boolean updateIcon(ReferenceNode node)
	{
		// True only when class grouping is off and the node is not a child of an object node under
		// class-loader grouping.
		return !isClassGrouping() && !updateStyledText(node);
	}

	private boolean updateStyledText(ReferenceNode node)
	{
		return isClassLoaderGrouping() && (node.getParent() instanceof ObjectTreeNode);
	}

	private Icon iconFor(ReferenceNode node)
	{
		// This branch already implies class-loader grouping, so the class-grouping icon wins only
		// when both modes are on.
		if (updateStyledText(node))
		{
			if (isClassGrouping())
				return BiggestObjectsRenderer.classGroupIcon;
			else if (isClassLoaderGrouping())
				return InstanceNodeView.iconFor(node.getObject());
		}
		else if (isClassGrouping())
			return OUTGOING_ICON;
		return null;
	}

	@Override
	protected Icon getNodeIcon(ReferenceNode root)
	{
		// The inherited node icon is suppressed in the same grouped cases that hide the text and
		// icon columns.
		return updateIcon(root) ? super.getNodeIcon(root) : null;
	}

	@Override
	protected void appendLabel(HeapItem object, StringBuilder result)
	{
		// Under class grouping the label is the count or class description, without the loader
		// qualifier.
		if (isClassGrouping())
			appendDescription(object, result, false);
		else
			super.appendLabel(object, result);
	}

	protected boolean updateText(ReferenceNode node)
	{
		return isRetainedSizeShown().isShowRetainedSizeBar() && node.isHighlighted();
	}

	private boolean isClassGrouping()
	{
		return getGrouping().isGroupByClass();
	}

	private boolean isClassLoaderGrouping()
	{
		return getGrouping().isGroupByClassLoader();
	}

	private GroupMode getGrouping()
	{
		return owner.createColumnActions().getGrouping();
	}

	@Override
	protected boolean isShowingCounts()
	{
		return true;
	}

	@Override
	public void addOutgoingLegend(LegendSection builder)
	{
		// The grouping and expand entries come first, then the two dominant-reference icons, then
		// the inherited outgoing entries.
		BiggestObjectsRenderer.addLegend(builder);

		builder.addEntry(LegendEntry.ofIcon(outgoingDominantIcon,
				getString("legend.dominant.outgoing.reference"),
				getHtml("legend.dominant.outgoing.reference",
						"The parent node holds a dominant reference to the object in the node. " +
								"If the reference were to be removed, all descendant nodes in the tree would be eligible for garbage collection. " +
								"The reference type is described before the icon.")));

		builder.addEntry(LegendEntry.ofIcon(OUTGOING_ICON,
				getString("legend.dominant.cumulated.reference"),
				getHtml("legend.dominant.cumulated.reference",
						"When class grouping is enabled, the parent node is a set of objects that hold dominant " +
								"references to the objects in the node. " +
								"If these references were to be removed, all descendant nodes in the tree would be eligible for garbage collection.")));

		super.addOutgoingLegend(builder);
	}

	@Override
	public void addSizeLegend(LegendSection builder)
	{
		builder.addEntry(LegendEntry.ofIcon(SizeBarIcon.ALLOCATION_ICON, getString("legend.directly.retained.size"),
				getHtml("legend.directly.retained.size",
						"The memory that is directly allocated be the current node.<p>Typically, this is only significant for arrays, since regular objects usually do not retain a sizable amount of memory. If your object set contains objects with very small retained sizes, you can see this size bar type for regular objects as well.</p>")));

		builder.addEntry(LegendEntry.ofIcon(SizeBarIcon.NEGATIVE_ICON, getString("legend.retained.size.by.dominated"),
				getHtml("legend.retained.size.by.dominated",
						"The memory that is retained by the current node. " +
								"\"Retained memory\" means the amount of memory that would be freed if the current node were to be removed from the heap.<p>" +
								"In the <b>dominator tree</b>, all objects in the tree only exist on the heap because their parent node holds a reference to them. " +
								"If you remove the parent reference, the object becomes eligible for garbage collection. " +
								"If you remove any node in the dominator tree, all its descendants are removed as well. That's why they are said to be <b>dominated</b> by their ancestors.</p>")));
	}

	@Override
	public void addTreeLegend(LegendSection builder)
	{
		// The Top and Nested entries are given levels 1 and 2.
		builder.addEntry(LegendEntry.ofIcon("Top", getString("legend.element.in.object.set"),
				getHtml("legend.element.in.object.set",
						"The top-level entries represent the <b>objects in the current object set</b>. " +
								"The table columns only apply to these entries.<p>" +
								"When you expand a top-level object, you open a <b>dominator tree</b> that is not part of the table structure.</p>")).setLevel(1));

		builder.addEntry(LegendEntry.ofIcon("Nested", getString("legend.dominated.object"),
				getHtml("legend.dominated.object",
						"Objects at the top level can be expanded to show a dominator tree of <b>retained objects</b>." +
								"<p>The tree shows objects that would be removed from the heap if the top-level object were removed." +
								"Together, these objects make up for the <b>retained size</b> of " +
								"the top-level object.</p>" +
								"<p>This property holds for any node in the tree, i.e. removing any node will remove all of its descendants.</p>")).setLevel(2));
	}

	private static final String TRANSITIVE_KEY = "transitive";

	@Override
	public void collectTransitive(DefaultMutableTreeNode node, Set<Object> keys)
	{
		super.collectTransitive(node, keys);

		// Size bar legend keys are collected only while this renderer is the current component.
		if (getCurrentComponent() == this)
			sizeBar.collectNodes(node, keys);

		// The transitive legend key is added when class grouping is off and the text column's
		// label contains the transitive reference key.
		if (!isClassGrouping() && getLabels2()[getTextColumn()].contains(OutgoingReferenceNode.TRANSITIVE_REFERENCE.getKey()))
			keys.add(TRANSITIVE_KEY);
	}

	@Override
	public void addTransitiveLegend(LegendSection builder)
	{
		// The {0} and {1} placeholders are filled with the names of the show-in-graph and
		// find-path actions.
		builder.addEntry(LegendEntry.ofIcon(TRANSITIVE_KEY,
				getString("legend.intermediate.nodes.removed"),
				buildHtml("legend.intermediate.nodes.removed",
						"For a <b>transitive reference</b>, the reference structure in the " +
								"heap and in the dominator tree are different. " +
								"The target of the reference has been moved up because it is "
								+ "<b>retained by multiple reference chains</b> and the property of the " +
								"dominator tree requires that each object is retained by its parent.<p>To see the <b>actual reference chain</b> for" +
								" a transitive reference, select the node as well as its parent node and choose \"{0}\" from the context menu. " +
								"Then, select both blue objects and click on \"{1}\".</p>").
						format(ShowNodesInGraphAction.actionName, FindPathAction.findPathActionName)));
	}
}
