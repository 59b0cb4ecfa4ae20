/*
 * Renders rows of the comparison tree. The inherited renderer formats each cell first, and then
 * the icon is replaced by one shared bar painter pointed at the current row. The aggregation level
 * and the bridge-node flag are read from the owning view on each call. The legend sections
 * describe the two bar entries and the label layout, using the view's own labels.
 */
package com.zendeno.frontend.comparison.tree;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.calltree.legend.AbstractLegendRenderer;
import com.zendeno.frontend.calltree.legend.SizeBarIcon;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;

import java.awt.Component;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class ComparisonCellRenderer extends AbstractLegendRenderer {
    /**
     * A single painter serves every cell and holds only the node set last, so setNode must run
     * before setIcon for each row.
     */
    private ComparisonIconPainter barRenderer;
    private ComparisonTreeView view;

    public ComparisonCellRenderer(ComparisonTreeView view) {
        this.view = view;
        barRenderer = new ComparisonIconPainter(view);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean isLeaf, int row, boolean focus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, isLeaf, row, focus);
        // Rows that are not comparison nodes keep whatever icon the inherited renderer chose.
        if (value instanceof ComparisonRowNode) {
            ComparisonRowNode node = (ComparisonRowNode)value;
            barRenderer.setNode(node);
            setIcon(barRenderer);
        }

        return this;
    }

    @Override
    protected AggregationLevel getAggregationLevel() {
        return view.getAggregationLevel();
    }

    @Override
    protected boolean isPayloadRecording() {
        // Payload recording is always reported as on for comparison rows.
        return true;
    }

    @Override
    protected boolean isBridgeNodeEnabled() {
        // Bridge nodes follow the view's relative flag, so they switch on and off with that view
        // setting.
        return view.isRelative();
    }

    @Override
    public void addIconLegend(LegendSection builder) {

    }

    @Override
    public void addBarLegend(LegendSection builder) {
        // The same note about values versus percentages is appended to the description of both bar
        // entries, after a double line break.
        String postFix = SwingUtils.doubleLineBreak() + SnapshotMessages.getHtml("legend.difference.display", "You can configure in " +
                                                                                                             "the view settings whether differences are displayed as values or as percentages. " +
                                                                                                             "The length of the bar will show the selected difference type.");

        builder.addEntry(LegendEntry.ofIcon(SizeBarIcon.NEGATIVE_ICON, SnapshotMessages.getString("legend.positive.change"), view.getPositiveLabel() + postFix));
        builder.addEntry(LegendEntry.ofIcon(SizeBarIcon.POSITIVE_ICON, SnapshotMessages.getString("legend.negative.change"), view.getNegativeLabel() + postFix));
    }

    @Override
    public void addLabelLegend(LegendSection builder) {
        // A single text entry is built from the view's count, time and total labels.
        builder.addEntry(LegendEntry.ofText(view.getCountLabel(), view.getTimeLabel(), view.getTotalLabel()));
    }

    @Override
    public void collectSelection(DefaultMutableTreeNode node, Set<Object> result) {
        super.collectSelection(node, result);
        // Besides what the base class collects, text matching the view's count label is added to
        // the result set.
        collectMatchingText(view.getCountLabel(), result);
    }
}
