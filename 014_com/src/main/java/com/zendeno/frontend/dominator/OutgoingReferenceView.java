/*
 * Renders the dominator-tree nodes below the biggest objects. For each node it decides whether the
 * size and count columns and an icon are shown, writes the retained-size text with a percentage,
 * and feeds one DominatorSizeModel that draws the size bar. These decisions depend on the owning
 * page's grouping options and on BiggestObjectsSettings from the session configuration. updateNode
 * drives each render, setting column visibility, the size model's icon and target, and the size
 * text before the superclass draws the node. The class also supplies legend entries for
 * references, sizes, top-level rows and transitive references.
 */
package com.zendeno.frontend.dominator;

import com.welneria.framework.gui.quicksearch.HighlightPainter;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.heap.ClassModel;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.calltree.DescriptionKeys;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.ui.common.values.ValueKind;
import com.zendeno.frontend.j.c.e.f.g.objects.BaseTreeNode;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectTreeCellRenderer;
import com.zendeno.frontend.heapwalker2.AbstractHeapTreeNode;
import com.zendeno.frontend.views.heap.tabs.trees.references.AbstractHeapView;
import com.zendeno.frontend.views.heap.tabs.trees.references.HeapNodeFilter;
import com.zendeno.frontend.views.heap.tabs.trees.references.ReferenceNode;
import com.zendeno.view.BiggestObjectsSettings;
import com.zendeno.view.config.option.RetainedSizeMode;

import java.text.DecimalFormat;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class OutgoingReferenceView extends AbstractHeapView {

    /**
     * One decimal place with at least one integer digit, so 25 prints as 25.0 and 7.46 as 7.5.
     * PercentageFooter uses the same format.
     */
    public static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("#0.0");

    private static final Icon OUTGOING_ICON =
            IconLoader.load("outgoing_cumulated_dominant_16.png");

    private static final String TRANSITIVE = "transitive";
    /**
     * Column layout handed to the superclass: four columns, with the size, count and depth indices
     * returned by the getters below.
     */
    private static final int COLUMN_COUNT = 4;
    private static final int FIRST_COLUMN = 0;
    private static final int SIZE_COLUMN = 1;
    private static final int COUNT_COLUMN = 2;
    private static final int DEPTH_COLUMN = 3;

    private DominatorSizeModel sizeModel;
    private BiggestObjectsPage page;

    public OutgoingReferenceView(BiggestObjectsPage page, HeapNodeFilter filter) {
        super(page.getSession(), filter, COLUMN_COUNT);
        this.page = page;
        // The same size model instance serves every node; updateNode and updateSizeText change its
        // icon, target and total for each node.
        sizeModel = new DominatorSizeModel();
        registerSizeModel(sizeModel);
        attachSizeModel(sizeModel);
        bindSizeModel(sizeModel);
    }

    @Override
    protected int getSizeColumn() {
        return SIZE_COLUMN;
    }

    @Override
    protected int getCountColumn() {
        return COUNT_COLUMN;
    }

    @Override
    protected int getDepthColumn() {
        return DEPTH_COLUMN;
    }

    @Override
    protected void updateNode(AbstractHeapTreeNode node) {
        HighlightPainter[] columns = getColumns();

        // Size and count columns are hidden under class grouping and for nodes directly below a
        // top-level node under class loader grouping.
        final boolean visible = showsColumns(node);
        columns[getSizeColumn()].setVisible(visible);
        columns[getCountColumn()].setVisible(visible);

        sizeModel.setIcon(iconFor(node));

        // This runs before super.updateNode, so the superclass sees this node's size text and
        // size-model target.
        updateSizeText(node);

        super.updateNode(node);
    }

    private boolean showsColumns(AbstractHeapTreeNode node) {
        return !isClassGrouped() && !isUnderTopLevel(node);
    }

    private boolean isUnderTopLevel(AbstractHeapTreeNode node) {
        // A parent that is a BaseTreeNode marks a node directly below a top-level node. This only
        // counts when class loader grouping is on.
        return isClassLoaderGrouped() && node.getParent() instanceof BaseTreeNode;
    }

    @Override
    protected Icon getNodeIcon(AbstractHeapTreeNode node) {
        // Nodes without size columns get no icon from this method.
        if (!showsColumns(node))
            return null;
        return super.getNodeIcon(node);
    }

    private Icon iconFor(AbstractHeapTreeNode node) {
        // Directly below a top-level node, class grouping gives the grouping icon and class loader
        // grouping gives the object's own icon. Deeper nodes get the cumulated outgoing icon under
        // class grouping. Every other case returns no icon.
        if (isUnderTopLevel(node)) {
            if (isClassGrouped())
                return DominatorCellRenderer.CLASS_GROUPING_ICON;
            else if (isClassLoaderGrouped())
                return ObjectTreeCellRenderer.iconFor(node.getObject());
        } else if (isClassGrouped())
            return OUTGOING_ICON;
        return null;
    }

    @Override
    protected void appendLabel(BaseTreeModel object, StringBuilder sb) {
        // Under class grouping the label is built here. A class model that is a class reads "class
        // Name"; any other class model reads, for example, "3 instances of Name" or "1 instance of
        // Name"; other objects show only their display name.
        if (isClassGrouped()) {
            if (object instanceof ClassModel) {
                ClassModel classModel = (ClassModel) object;
                if (classModel.isClass())
                    sb.append("class ");
                else {
                    int count = classModel.getInstanceCount();
                    sb.append(count);
                    sb.append(' ');
                    sb.append(count == 1 ? "instance" : "instances");
                    sb.append(" of ");
                }
            }
            sb.append(object.getDisplayName(true));
        } else
            super.appendLabel(object, sb);
    }

    private void updateSizeText(AbstractHeapTreeNode node) {
        BaseTreeModel object = node.getObject();

        BiggestObjectsSettings settings = sessionConfig();

        long totalSize;
        // A retained size is shown only when the settings enable the bar and the node has a
        // retained size. The percentage base is either the top-level object's size or the total
        // from the owner view's data header.
        boolean hasRetainedSize =
                settings.isShowRetainedSizeBar() && node.hasRetainedSize();
        if (hasRetainedSize) {
            if (settings.getPercentageBase() == RetainedSizeMode.TOP_LEVEL_OBJECT)
                totalSize = topLevelNode(node).getSize();
            else
                totalSize = getOwnerView().getDataHeader().getTotal();
        } else
            totalSize = 0;

        if (hasRetainedSize) {
            sizeModel.setTarget(object);
            sizeModel.setTotalSize(totalSize);
            StringBuilder sb = new StringBuilder();
            long value = object.getSize();
            ValueFormatter.appendValue(sb, value, ValueKind.SIZE, settings.getSizeScale());
            // The percentage is skipped when the base is 0; 2048 bytes of 8192 appends " (25.0%)".
            if (totalSize > 0) {
                sb.append(" (");
                sb.append(PERCENT_FORMAT.format(100.0 * value / totalSize));
                sb.append("%)");
            }
            sb.append(' ');
            // The text ends with a space and is stored as the first column text.
            getColumnTexts()[0] = sb.toString();
        } else {
            // Clearing the target makes the size model report zero percent, size and count for
            // nodes without a retained size.
            sizeModel.setTarget((BaseTreeModel) null);
            getColumnTexts()[0] = "";
        }
    }

    private boolean isClassGrouped() {
        return getGrouping().isGroupByClass();
    }

    private boolean isClassLoaderGrouped() {
        return getGrouping().isGroupByClassLoader();
    }

    private GroupingOptions getGrouping() {
        return page.getHeapContext().getGroupingOptions();
    }

    private BaseTreeModel topLevelNode(AbstractHeapTreeNode node) {
        // Path element 0 is the root and element 1 the top-level node. This requires the node to
        // be at least at depth 1 and element 1 to be a DominatorTreeNode.
        return ((DominatorTreeNode) node.getPath()[1]).getObject();
    }

    private BiggestObjectsSettings sessionConfig() {
        // Requires the owner view's frame to be a SessionFrame.
        return ((SessionFrame) getOwnerView().getFrame()).getSessionConf().getBiggestObjectsSettings();
    }

    @Override
    protected boolean hasSizeBar() {
        return true;
    }

    @Override
    public void addLegendEntries(LegendSection section) {
        DominatorCellRenderer.addHelpEntries(section);

        section.addEntry(LegendEntry.ofIcon(REFERENCE_ICON, "Dominant outgoing reference",
                "The parent node holds a dominant reference to the object in the node. " +
                        "If the reference were to be removed, all descendant nodes in the tree would be eligible for garbage collection. " +
                        "The reference type is described before the icon."));
        section.addEntry(LegendEntry.ofIcon(OUTGOING_ICON, "Dominant cumulated reference", "When class grouping is enabled, " +
                "the parent node is a set of objects that hold dominant references to the objects in the node. " +
                "If these references were to be removed, all descendant nodes in the tree would be eligible for garbage collection."));
        super.addLegendEntries(section);
    }

    @Override
    public void addSizeLegend(LegendSection section) {
        // Supplies only the direct-size and retained-size entries; the superclass size legend is
        // not added.
        section.addEntry(LegendEntry.ofIcon(DescriptionKeys.DIRECT_SIZE_ICON, "Directly retained size",
                "The memory that is directly allocated be the current node." +
                        "<p>Typically, this is only significant for arrays, since regular objects usually do not retain a " +
                        "sizable amount of memory. If your object set contains objects with very " +
                        "small retained sizes, you can see this size bar type for regular objects as well."));
        section.addEntry(LegendEntry.ofIcon(DescriptionKeys.RETAINED_SIZE_ICON, "Retained size by dominated objects and arrays",
                "The memory that is retained by the current node. \"Retained memory\" means the amount of memory that " +
                        "would be freed if the current node were to be removed from the heap." +
                        "<p>In the <b>dominator tree</b>, all objects in the tree only exist on the heap " +
                        "because their parent node holds a reference to them. If you remove the parent reference, " +
                        "the object becomes eligible for garbage collection. If you remove any node in the dominator tree, " +
                        "all its descendants are removed as well. That's why they are said to be <b>dominated</b> by their ancestors."));
    }

    @Override
    public void addTopLevelLegend(LegendSection section) {
        // The entries carry orders 1 and 2, so the top-level entry is listed before the nested
        // one.
        section.addEntry(LegendEntry.ofText("Top", "Element in the current object set",
                "The top-level entries represent the <b>objects in the current object set</b>. " +
                        "The table columns only apply to these entries." +
                        "<p>When you expand a top-level object, you open a <b>dominator tree</b> that is not part of the table structure.").
                withOrder(1));
        section.addEntry(LegendEntry.ofText("Nested", "Dominated object",
                "Objects at the top level can be expanded to show a dominator tree of <b>retained objects</b>." +
                        "<p>The tree shows objects that would be removed from the heap if the top-level object were removed." +
                        "Together, these objects make up for the <b>retained size</b> of the top-level object." +
                        "<p>This property holds for any node in the tree, i.e. removing any node will remove all of its descendants.").
                withOrder(2));
    }

    /**
     * Highlights nodes with references that are not direct, original references from the top-level node in the nodes.
     */
    @Override
    public void highlightNodes(DefaultMutableTreeNode node, Set<Object> highlights) {
        super.highlightNodes(node, highlights);

        // The size model adds its highlights only while this view is the active one.
        if (getActiveView() == this)
            sizeModel.highlightNodes(node, highlights);

        if (!isClassGrouped()) {
            // A node whose size-column text contains the transitive tag is marked for the
            // transitive legend entry; this check is skipped under class grouping.
            if (getColumnTexts()[getSizeColumn()].contains(ReferenceNode.TransitiveTags.tag())) {
                highlights.add(TRANSITIVE);
            }
        }
    }

    @Override
    public void addTransitiveLegend(LegendSection section) {
        section.addEntry(LegendEntry.ofText(TRANSITIVE, "Intermediate nodes removed",
                "For a <b>transitive reference</b>, the reference structure in the heap and in the dominator tree are different. The target " +
                        "of the reference has been moved up because it is <b>retained by multiple reference chains</b> and the property of the dominator tree requires that each object is retained by its parent." +
                        "<p>To see the <b>actual reference chain</b> for a transitive reference, select the node as well as its parent node and choose \"Show In Graph\" from the context menu. Then, select both blue objects and click on \"Find Path Between Two Selected Nodes\"."));
    }


}
