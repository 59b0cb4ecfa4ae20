/*
 * Thread-based hot-spot view over a call tree that reloads when its data model reports changes and
 * when it is selected. setData stores a base value. As nodes are processed, a running remaining
 * value is reduced by each node's range and, in aggregated views, written into the node as its
 * total. Subclasses supply refresh and applyProperties. Export applies the given properties first,
 * then refreshes and exports. Nodes, cell rendering and table adaptation are wired to
 * ThreadTreeNode, ThreadTreeCellRenderer and TreeNodeRenderer.
 */
package com.zendeno.frontend.view.profiling.threads;

import com.welneria.framework.gui.treetable.TreeTableAdapter;
import com.welneria.framework.gui.treetable.TreeTableColumns;
import com.zendeno.cli.CliOption;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.NodeId;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.ui.common.DataListener;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.ui.common.display.DataType;
import com.zendeno.frontend.view.AnalysisContext;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.view.profiling.analyses.base.AnalysisItem;
import com.zendeno.frontend.view.profiling.analyses.base.AnalysisOptions;
import com.zendeno.frontend.view.profiling.analyses.base.AnalysisRequest;
import com.zendeno.frontend.analysis.backtrace.action.CallTreeAnalysis;
import com.zendeno.frontend.view.profiling.analyses.base.NodeValueAnalysis;
import com.zendeno.frontend.view.profiling.calltree.CallTreeNode;
import com.zendeno.frontend.view.profiling.calltree.CallTreePanel;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.calltree.MethodTreeModel;
import com.zendeno.frontend.calltree.NodeValue;
import com.zendeno.frontend.calltree.ThreadTreePanel;
import com.zendeno.frontend.view.profiling.calltree.ValueRange;
import com.zendeno.frontend.threadview.ThreadDataView;
import com.zendeno.shared.export.ExportFormat;

import java.util.List;
import java.util.Properties;

import javax.swing.tree.TreeCellRenderer;

public abstract class AbstractThreadsView extends ThreadDataView implements DataListener {

    /**
     * Returns false when the properties cannot be applied, which makes prepareExport stop and
     * return false.
     */
    protected abstract boolean applyProperties(Properties properties);

    public abstract void refresh(boolean jumpToHotSpots);

    /**
     * Value passed in with the latest data; currentValue restarts from it on each setData.
     */
    private long baseValue;

    /**
     * Remaining value after the ranges of the nodes processed so far have been subtracted.
     */
    private long currentValue;

    protected AbstractThreadsView(AnalysisContext analysisContext) {
        super(analysisContext);
    }

    @Override
    public void dataChanged() {
        // A data-model change redraws the view without jumping to hot spots.
        refresh(false);
    }

    @Override
    public CallTreeNode createNode(CallNode sourceNode, MethodTreeModel model) {
        return new ThreadTreeNode(sourceNode, model);
    }

    @Override
    protected CallTreePanel createModel() {
        // With sort actions enabled a panel variant with an overridden mode is built; otherwise
        // the superclass panel is used. createTreePanel also goes through here.
        if (createSortActions()) {
            return new CallTreePanel(this) {
                @Override
                protected int getMode() {
                    return 4;
                }
            };
        } else {
            return super.createModel();
        }
    }

    protected boolean createSortActions() {
        return true;
    }

    @Override
    public void viewSelected() {
        super.viewSelected();
        NodeValue nodeValue = getNodeValue();
        if (nodeValue != null) {
            // The node value, if present, is reset before the data is reloaded with hot spots
            // shown.
            nodeValue.reset();
        }
        refreshData(true);
    }

    public void updateData() {
        refreshData(false);
    }

    protected void refreshData(boolean refreshHotSpots) {
        getStatusPanel().clear();
        // The status panel is always cleared. Data is reloaded only while the connection is active
        // and the view state is exactly "enabled".
        if (((FrontendSession) getSession()).getConnection().isActive() && getState().equals("enabled")) {
            if (refreshHotSpots) {
                showHotSpots();
            }
            refresh(false);
        }
    }

    @Override
    public boolean isAvailable(String tabName) {
        // Only the "threads" tab name counts, and only while this component is showing.
        return isThreadsKey(tabName) && isShowing();
    }

    protected boolean isThreadsKey(String tabName) {
        return tabName.equals("threads");
    }

    public synchronized void setData(CallNode callTreeNode, long baseValue, boolean threadFiltersChanged) {
        // Base and remaining value are reset before the new tree is handed to the superclass.
        setBaseValue(baseValue);
        super.setData(callTreeNode, threadFiltersChanged, null);
    }

    protected void setBaseValue(long baseValue) {
        this.baseValue = baseValue;
        this.currentValue = baseValue;
    }

    protected long getBaseValue() {
        return baseValue;
    }

    @Override
    protected boolean isFilterable() {
        return true;
    }

    @Override
    public boolean isExportable() {
        return true;
    }

    @Override
    public boolean isMergeable() {
        return false;
    }

    @Override
    public TreeCellRenderer createTreeCellRenderer() {
        return new ThreadTreeCellRenderer(this);
    }

    @Override
    public TreeTableAdapter createTableAdapter(TreeTableColumns columnProvider, TreeCellRenderer treeCellRenderer) {
        return new TreeNodeRenderer(this, columnProvider, treeCellRenderer);
    }

    @Override
    protected boolean isSortable() {
        return true;
    }

    @Override
    public boolean prepareExport(Properties properties, ExportFormat exportFormat) {
        // Export mode stays on while the superclass and the subclass process the properties. It is
        // switched off before the refresh, so the exported data reflects the applied properties.
        setExportMode(true);
        if (!super.prepareExport(properties, exportFormat)) {
            return false;
        }
        if (!applyProperties(properties)) {
            return false;
        }
        setExportMode(false);
        refresh(false);
        export(exportFormat, properties);
        return true;
    }

    @Override
    protected void addCliOptions(List<CliOption> options) {
        super.addCliOptions(options);
        // Adds the inherited thread option to the options the superclass registered.
        options.add(threadOption);
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        TableModelSource modelSource = getModelSource();
        if (modelSource != null) {
            // Registering this view lets model changes reach dataChanged.
            modelSource.addDataListener(this);
        }
        ((FrontendSession) getSession()).getConnection().addStateListener(this);
    }

    @Override
    protected CallTreeView.NodeComparator createNodeComparator() {
        return new CallTreeView.NodeComparator();
    }

    @Override
    public String getMenuName() {
        return CommonViewsMessages.getString("hot.spots.menu");
    }

    @Override
    protected void processNode(MethodTreeModel node, ValueRange range) {
        // the remaining value shrinks by the range of each processed node
        if (range != null) {
            // Example: with a base of 1000, ranges of length 200 and then 300 leave 800 and then
            // 500. Views whose isAdjustedByBase returns false keep the full base for every node.
            if (isAdjustedByBase()) {
                currentValue -= range.getLength();
            }
        }
        // Aggregated views store the remaining value as the node total and add the node without
        // its range. Other views add the node together with its range.
        if (isAggregated()) {
            node.setTotal(currentValue);
            addNode(node);
        } else {
            addNode(node, range);
        }
    }

    protected boolean isAdjustedByBase() {
        return true;
    }

    @Override
    protected String getAverageColumnName() {
        // Time-valued views get a time-specific heading for the average column.
        if (getValueType() == DataType.TIME) {
            return FrontendMessages.getString("average.time.column");
        } else {
            return FrontendMessages.getString("average.column");
        }
    }

    public String getSuffix() {
        return "";
    }

    @Override
    public void addAnalyses(List<AnalysisItem> list) {
        // The node-value analysis is offered only when a node value exists; createAnalysis returns
        // null for every request.
        if (getNodeValue() != null) {
            list.add(new NodeValueAnalysis());
        }
    }

    @Override
    public CallTreeAnalysis createAnalysis(AnalysisRequest request, List<NodeId> list, AnalysisOptions options) {
        return null;
    }

    @Override
    protected ThreadTreePanel createTreePanel() {
        return createModel();
    }
}
