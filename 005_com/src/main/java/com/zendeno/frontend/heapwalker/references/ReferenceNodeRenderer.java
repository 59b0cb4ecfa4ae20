package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.CompositeIcon;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.tree.legend.LegendAwareRenderer;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;

import java.awt.Component;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Renders a {@link ReferenceNode}. Depending on the aggregation mode selected in the UI, a different renderer is used.
 * <p>
 * Each renderer has three different presentations of the node information which are appended in this order:
 * <ol>
 *     <li>details</li>
 *     <li>count</li>
 *     <li>summary</li>
 * </ol>
 * For some aggregation modes some of these sections are merged or empty. Each section can also have icons associated.
 */
public abstract class ReferenceNodeRenderer extends TreeUtils.MultiLabelCellRenderer implements LegendAwareRenderer {

    /**
     * The icons are static, so they are loaded once and shared by every renderer instance.
     */
    protected static final Icon CLASS_RECURSIVE_ICON = DialogUtil.loadIcon("class_recursive_reference_16.png");
    protected static final Icon OUTGOING_SINGLE_ICON = DialogUtil.loadIcon("outgoing_single_16.png");
    protected static final Icon OUTGOING_DEFAULT_ICON = DialogUtil.loadIcon("outgoing_default_16.png");
    protected static final Icon INCOMING_CUMULATED_ICON = DialogUtil.loadIcon("incoming_cumulated_16.png");
    protected static final Icon INCOMING_DEFAULT_ICON = DialogUtil.loadIcon("incoming_default_16.png");
    protected static final Icon ROOT_NODE_ICON = DialogUtil.loadIcon("root_node_16.png");

    private ReferenceTreeView2 view;

    /**
     * One icon instance is reused for every cell. Its value and total are overwritten on each
     * render call, so it only holds data for the cell being painted.
     */
    private ValueHolder valueHolder = new ValueHolder();

    /**
     * There is one text per column. renderCell overwrites these, and the array itself is handed to
     * the superclass as the cell value.
     */
    private String[] cellTexts;

    /**
     * Creates a new renderer for the specified view with the given number of columns.
     */
    protected ReferenceNodeRenderer(ReferenceTreeView2 view, int columns) {
        super(columns);
        this.view = view;
        // Column indices given to renderCell must be below the column count passed here.
        cellTexts = new String[columns];
        // All three icon slots start as the size bar, until a subclass replaces their contents.
        initIcons(getBlankIcon());
    }

    /**
     * Renders the content for the given ReferenceNode to the multi-column text array. Use {@link #renderCell(int,
     * ReferenceNode, LabelProcessor, boolean, boolean)} to render a column.
     */
    protected abstract void refreshCell(ReferenceNode node);

    /**
     * Returns the value shown in the size bar for the given node.
     */
    protected abstract long getBaseCount(ReferenceNode node);

    /**
     * Returns the icon that all icon sections are initialised with.
     */
    protected Icon getBlankIcon() {
        return valueHolder;
    }

    /**
     * Returns the view that holds this renderer.
     */
    protected ReferenceTreeView2 getView() {
        return view;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The root node's entry is null. getBaseCount and sizeOf read the entry, so such nodes are
        // not refreshed.
        if (value instanceof ReferenceNode && ((ReferenceNode)value).getEntry() != null) {
            ReferenceNode node = (ReferenceNode)value;
            // The bar shows the base count against the view's size for the node. For example, 50
            // of 200 fills a quarter.
            valueHolder.setValue(getBaseCount(node));
            valueHolder.setTotalSize(view.sizeOf(node));
            refreshCell(node);
        }
        // The column texts are passed instead of the node, so the superclass renders one string
        // per column.
        return super.getTreeCellRendererComponent(tree, cellTexts, selected, expanded, leaf, row, hasFocus);
    }

    /**
     * Initialises all icon sections with the same instance value.
     */
    protected void initIcons(Icon icon) {
        setFirstIcon(icon);
        setSecondIcon(icon);
        setThirdIcon(icon);
    }

    /**
     * Appends the prefix / qualifier of an aggregated group.
     */
    protected void appendAggregateCount(long aggregateCount, ReferenceNode node, StringBuilder outputBuffer) {
        // Only aggregated-instance and class-recursive nodes get this prefix. For other nodes
        // nothing is appended.
        if (node.isAggregated()) {
            outputBuffer.append(NumberFormatter.formatLong(aggregateCount));
            outputBuffer.append(" ");
            outputBuffer.append(HeapWalkerMessages.getString("objects.instances.of.label", aggregateCount));
        }
    }

    /**
     * Appends the percentage of the given size with respect to the base size that the view returns for the node.
     */
    protected void appendPercentage(long size, ReferenceNode node, StringBuilder outputBuffer) {
        long baseSize = view.sizeOf(node);
        // A base of 0 or less skips the percentage, which also avoids dividing by zero.
        if (baseSize > 0) {
            outputBuffer.append(' ');
            // Multiplying before dividing keeps whole percentages. Integer division truncates, so
            // 2 of 3 shows 66%.
            outputBuffer.append(100 * size / baseSize);
            outputBuffer.append("% - ");
        }
        appendCount(size, outputBuffer);
    }

    protected void appendCount(long count, StringBuilder outputBuffer) {
        outputBuffer.append(NumberFormatter.formatLong(count));
        appendInstancesLabel(count, outputBuffer);
    }

    public static void appendInstancesLabel(long count, StringBuilder outputBuffer) {
        outputBuffer.append(' ');
        outputBuffer.append(HeapWalkerMessages.getString("objects.instances.label", count));
    }

    /**
     * Appends the object name or the class name of the node, depending on the selected aggregation level.
     */
    protected void appendModeLabel(ReferenceNode node, StringBuilder outputBuffer) {
        // A separating space is added only when text already precedes the name.
        if (outputBuffer.length() > 0) {
            outputBuffer.append(' ');
        }
        AggregationLevel selectedDisplay = view.getSelectedDisplay();
        switch (selectedDisplay) {
            case FIELD:
                appendObjectName(node, outputBuffer);
                break;
            // Non-aggregated nodes show the object name, as in FIELD mode. Aggregated ones show
            // the bold class name, with a "class " prefix for aggregated-class nodes.
            case CLASSES:
                boolean aggregatedClass = node.isAggregatedClass();
                boolean aggregatedInstances = node.isAggregated();
                if (!aggregatedClass && !aggregatedInstances) {
                    appendObjectName(node, outputBuffer);
                    break;
                }
                if (aggregatedClass) {
                    outputBuffer.append("class ");
                }
                outputBuffer.append("{");
                // The class name is escaped so its characters are not read as styled-label markup
                // like the surrounding braces.
                outputBuffer.append(StyledLabelUtil.escape(ReferenceType.describeClass(node.getEntry().getClassId(), getCoreModel())));
                outputBuffer.append(":bold}");
                break;
            default:
                // Any other aggregation level is unsupported.
                throw new IllegalStateException(selectedDisplay.toString());
        }
    }

    @Override
    public void addHeader(LegendSection builder) {
        // overwrite when needed
    }

    @Override
    public void addLegend(LegendSection builder) {
        // The class-recursive legend entry is added only in CLASSES mode.
        if (view.getSelectedDisplay() == AggregationLevel.CLASSES) {
            builder.addEntry(LegendEntry.ofIcon(CLASS_RECURSIVE_ICON, HeapWalkerMessages.getString("legend.class.recursive.references"),
                HeapWalkerMessages.getHtml("legend.class.recursive.references", "Further references within the same class extend the set of objects in the parent node to a larger set of objects. This may only concern a fraction of the objects in the parent node. All subsequent references are grouped below this node even if there is no additional reference level for a subset of objects.")
            ));
        }
    }

    @Override
    public void addFooter(LegendSection builder) {
        // overwrite when needed
    }

    @Override
    public void addViewLegend(LegendSection builder) {
        getView().addLegend(builder);
    }

    @Override
    public void collectLegendItems(DefaultMutableTreeNode rootNode, Set<Object> items) {
        // The legend items come from the shared size-bar icon.
        valueHolder.collectLegendItems(rootNode, items);
    }

    private ClassDescProvider getCoreModel() {
        // The view's owner must be a FrontendContext, or this cast throws.
        return ((FrontendContext)view.getOwner()).getSessionPanel();
    }

    private void appendObjectName(ReferenceNode node, StringBuilder outputBuffer) {
        SessionPanel session = ((FrontendContext)view.getOwner()).getSessionPanel();
        outputBuffer.append(node.getEntry().getNameWithStyle(session, session, session).getStyledText());
    }

    /**
     * Renders the text of the given column with the given processor and stores it in the internal array.
     */
    protected void renderCell(int column, ReferenceNode node, LabelProcessor processor, boolean prefixSpace, boolean suffixSpace) {
        // The result replaces whatever text this column held for the previous cell.
        StringBuilder outputBuffer = new StringBuilder();
        if (prefixSpace) {
            outputBuffer.append(' ');
        }
        processor.process(node, outputBuffer);
        if (suffixSpace) {
            outputBuffer.append(' ');
        }
        cellTexts[column] = outputBuffer.toString();
    }

    protected void renderIcons(CompositeIcon icon, ReferenceNode node, IconProcessor processor) {
        List<Icon> icons = icon.getIcons();
        // The composite's own list is cleared and refilled, so no icons carry over from the
        // previous cell.
        icons.clear();
        processor.process(node, icons);
        icon.setIcons(icons);
    }

    protected interface LabelProcessor {
        public void process(ReferenceNode node, StringBuilder outputBuffer);
    }

    protected interface IconProcessor {
        public void process(ReferenceNode node, List<Icon> icons);
    }

    protected void addIncomingLegend(LegendSection builder) {
        builder.addEntry(LegendEntry.ofIcon(INCOMING_DEFAULT_ICON, HeapWalkerMessages.getString("legend.incoming.references"), HeapWalkerMessages.getHtml("legend.incoming.references",
                "The objects described on the right side of the arrow reference the instances in the parent node. The instance count to the left of this icon shows the fraction of the top-level objects that are referenced in this way.")));
    }

    protected void addOutgoingLegend(LegendSection builder) {
        builder.addEntry(LegendEntry.ofIcon(OUTGOING_DEFAULT_ICON, HeapWalkerMessages.getString("legend.outgoing.references"), HeapWalkerMessages.getHtml("legend.outgoing.references",
                "To the left of this arrow you see the <b>reference holders</b>, to the right you see <b>referenced objects</b>. The count of the reference holders is a fraction of the referenced objects count in the parent node.<p>A reference chain of multiple instances of the same class may be collapsed into a single reference node.</p>")));
    }
}
