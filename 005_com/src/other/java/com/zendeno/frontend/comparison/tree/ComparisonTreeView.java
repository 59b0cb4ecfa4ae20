/*
 * Panel that shows a comparison tree, builds its model through the builder, and keeps the maxima
 * that the bar painter divides by. Each model build resets and then recomputes the largest
 * absolute time delta and largest finite ratio over all rows. Changes to the difference settings
 * either rebuild the tree while keeping expanded rows, or just invalidate cached labels and
 * repaint. The view registers itself with the frame as an executable, and execute2 rebuilds the
 * tree. Subclasses supply the settings, the unit and the legend labels.
 */
package com.zendeno.frontend.comparison.tree;

import com.welneria.framework.gui.TreeUtils;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.settings3.ViewSettingsDialog;
import com.zendeno.frontend.comparison.settings.AbstractCallStackSettingsPanel;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.view.model.FilterTask;
import com.zendeno.frontend.d.display.Executable;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.display.StatisticsUnit;
import com.zendeno.frontend.calltree.legend.NodeTreePanel;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings.view.AbstractDifferenceSettings;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public abstract class ComparisonTreeView extends NodeTreePanel<ComparisonFrame> implements Executable {
    /**
     * The builder creates the tree model and also supplies the title, item descriptors,
     * aggregation level and view panel.
     */
    private ComparisonTreeBuilder context;

    /**
     * Largest absolute time delta in the current tree, used as the divisor for bars in VALUES
     * mode.
     */
    private long maxTime;
    /**
     * Largest absolute finite ratio in the current tree, used as the divisor for bars in
     * PERCENTAGES mode.
     */
    private float maxPercent;

    private ViewFilterPanel legendPanel;

    protected ComparisonTreeView(FilterSectionPanel<ComparisonFrame> filterPanel, ComparisonTreeBuilder context) {
        super(filterPanel);
        this.context = context;
        initialize();
    }

    public abstract StatisticsUnit repaintNodes();

    public abstract AbstractDifferenceSettings updateSelectionInfo();

    public abstract boolean isRelative();

    public abstract String getTimeLabel();

    public abstract String getCountLabel();

    public abstract String getTotalLabel();

    public abstract String getPositiveLabel();

    public abstract String getNegativeLabel();

    @Override
    protected String getViewKey() {
        return "contentView";
    }

    public long getMaxTime() {
        return maxTime;
    }

    public float getMaxPercent() {
        return maxPercent;
    }

    public AbstractCallStackSettingsPanel getProfileView() {
        return (AbstractCallStackSettingsPanel)super.getSettingsDialog();
    }

    @Override
    public ViewPanel.ViewDataSource<? extends AbstractCallStackSettingsPanel> createDataSource() {
        return null;
    }

    public ComparisonTreeBuilder getContext() {
        return context;
    }

    @Override
    public AggregationLevel getAggregationLevel() {
        return context.repaintOwner();
    }

    @Override
    public synchronized void settingsChanged(SettingsChangeEvent changeEvent) {
        super.settingsChanged(changeEvent);
        AbstractDifferenceSettings settings2 = updateSelectionInfo();
        if (settings2 != null) {
            // Only events for this view's difference settings act on the tree. In common-only mode
            // the tree is rebuilt; otherwise labels are cleared from the root down and the
            // existing model is repainted.
            if (changeEvent.getName().equals(settings2.getSettingsKey())) {
                AbstractCallStackSettingsPanel settings = getProfileView();
                if (settings.isCommonOnly()) {
                    rebuildTree();
                } else {
                    ((RootNode)getTree().getModel().getRoot()).invalidateLabels();
                    getTree().repaint();
                }
            }
        }

    }

    private void rebuildTree() {
        // Expanded paths are saved before the model swap and restored by matching each row's
        // display label, so a row whose status text changed is not re-expanded.
        List paths = TreeUtils.getExpandedPaths(getTree());
        getTree().setModel(createTreeModel3());
        TreeUtils.expandPaths(getTree(), paths, new TreeUtils.TextPathBuilder() {
            @Override
            protected String nodeKey(DefaultMutableTreeNode node) {
                if (node instanceof ComparisonRowNode) {
                    return ((ComparisonRowNode)node).getDisplayLabel();
                }
                return super.nodeKey(node);
            }
        });
        expandSingleRoot();
    }

    @Override
    public void execute2() {
        rebuildTree();
    }

    @Override
    protected void addItemDescriptors(List<ItemDescriptor> descriptors) {
        context.addItemDescriptors(descriptors);
    }

    @Override
    protected String getTitle() {
        return context.getTitle();
    }

    protected ComparisonCellRenderer createCellRenderer() {
        return new ComparisonCellRenderer(this);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        legendPanel = createLegendModel();
        ((ComparisonFrame)getFrame()).addExecutable((Executable)this);
    }

    protected ViewFilterPanel createLegendModel() {
        return new FilterTask((ComparisonFrame)getFrame());
    }

    protected ContentTreeModel createTreeModel3() {
        ContentTreeModel model = context.buildTree(this);
        RootNode root = (RootNode)model.getRoot();
        // Floors of 1 and 0.01 keep the bar divisors non-zero for an empty or all-zero tree. With
        // a largest delta of 400, a delta of 200 draws a half-length bar.
        maxTime = 1;
        maxPercent = 0.01f;
        computeMaxima(root);
        return model;
    }

    private void computeMaxima(ComparisonRowNode node) {
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode childAt = node.getChildAt(i);
            if (!(childAt instanceof ComparisonRowNode)) continue;
            ComparisonRowNode newNode = (ComparisonRowNode)childAt;
            Delta timeDelta = newNode.getEntry().getLeftEntry();
            long delta = timeDelta.getDelta();
            maxTime = Math.max(maxTime, Math.abs(delta));
            float ratio = timeDelta.getRatio();
            // Infinite ratios are left out here because the bar length already maps them to full
            // length.
            if (!Float.isInfinite(ratio))
                maxPercent = Math.max(maxPercent, Math.abs(ratio));
            computeMaxima(newNode);
        }
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // legendPanel is set in initComponents and must exist before this runs.
        getContentPanel().add(legendPanel, "South");
    }

    @Override
    public ViewFilterPanel<?> getTreeFilter() {
        return legendPanel;
    }

    @Override
    public void refreshView() {
        super.refreshView();
        // Refreshing the view also refreshes the legend filter panel.
        legendPanel.refreshFilter();
    }

    @Override
    protected TreeModel createTreeModel() {
        return createTreeModel3();
    }

    @Override
    protected TreeCellRenderer createTreeCellRenderer() {
        return createCellRenderer();
    }

    @Override
    public ViewSettingsDialog getSettingsDialog() {
        return getProfileView();
    }

    @Override
    public ViewPanel getViewPanel() {
        return getContext();
    }
}
