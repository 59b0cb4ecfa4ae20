/*
 * Abstract call tree view that adds a filter control and a warning panel to the thread tree view.
 * The subclass loads its data through showNode and requestSamples. filterControl is set in
 * createControls and warningPanel in createPanels, so any method that uses them must run after
 * those hooks. reload and restoreMemento both end in showNode. requestChildren wraps a node path
 * and an index range in a CallTreeRequest for requestSamples. Settings come from one
 * CpuViewSettings object and the cell model is one InvocationTreeMemento, each returned through
 * several accessor names.
 */
package com.zendeno.frontend.views.cpu.calltree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.snapshot.params.CallTreeRequest;
import com.zendeno.core.snapshot.result.CallTreeResponse;
import com.zendeno.core.tree.NodePath;
import com.zendeno.core.tree.TreeNodeData;
import com.zendeno.frontend.ProfilerFrame;
import com.zendeno.frontend.config.panels.ViewSettingsPanel;
import com.zendeno.frontend.shared.view.LegendEntry;
import com.zendeno.frontend.shared.view.SelectionType;
import com.zendeno.frontend.shared.view.TreeNodeReference;
import com.zendeno.frontend.shared.view.ViewModels;
import com.zendeno.frontend.shared.view.ViewSelection;
import com.zendeno.frontend.shared.view.tree.SelectableTreeNode;
import com.zendeno.frontend.shared.view.tree.TreeDecorator;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.views.cpu.actions.ViewAction;
import com.zendeno.frontend.views.cpu.model.TreeModelBase;
import com.zendeno.frontend.threadtree.ThreadTreeTimeMemento;
import com.zendeno.frontend.views.cpu.threadtree.ThreadTreeView;
import com.zendeno.frontend.threadtree.WarningPanel;
import com.zendeno.frontend.views.cpu.thresholds.model.Threshold;
import com.zendeno.frontend.views.cpu.tree.CallTree;
import com.zendeno.frontend.views.cpu.tree.CallTreeNode;
import com.zendeno.frontend.views.cpu.tree.FilterHost;
import com.zendeno.frontend.views.cpu.tree.FilterSettings;
import com.zendeno.frontend.views.cpu.tree.RenderStateLegend;
import com.zendeno.frontend.views.cpu.tree.SelectionLegend;
import com.zendeno.frontend.views.cpu.tree.TreeMemento;
import com.zendeno.frontend.views.cpu.tree.TreeNodeHandle;
import com.zendeno.frontend.views.cpu.tree.filter.FilterControl;
import com.zendeno.frontend.views.cpu.tree.render.RenderState;
import com.zendeno.settings.session.ProfilingSettings;
import com.zendeno.settings.view.CpuViewSettings;
import com.zendeno.settings.view.ViewSettings;
import com.zendeno.settings.view.units.TimeResolution;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public abstract class CallTreeView extends ThreadTreeView implements FilterHost {
    /**
     * Null until createControls runs; onDisable, addFilterToolbar and getFilterControl rely on
     * that hook having run first.
     */
    private FilterControl filterControl;
    /**
     * Created through the overridable createWarningPanel and docked in layoutComponents, so
     * createPanels must run before layoutComponents.
     */
    private WarningPanel warningPanel;

    public CallTreeView(ViewContext view) {
        super(view);
    }

    protected WarningPanel getWarningPanel() {
        return warningPanel;
    }

    @Override
    public void onDisable() {
        super.onDisable();
        filterControl.setEnabled(false);
    }

    /**
     * Nodes that are not SelectableTreeNode are ignored instead of being passed to the tree
     * component.
     */
    @Override
    public void selectNode(DefaultMutableTreeNode node) {
        if (node instanceof SelectableTreeNode) {
            getTreeComponent().selectNode(node);
        }
    }

    @Override
    public CpuViewSettings getSettings() {
        return getSettingsProvider().get();
    }

    @Override
    public void resetWarnings() {
        super.resetWarnings();
        warningPanel.clear();
    }

    @Override
    protected void reloadData() {
        reload(false, true);
    }

    /**
     * Does nothing while the view is frozen or detached, or while the owner frame's connection is
     * down. An initial load passes no selected node. State is preserved only when the load is
     * neither empty nor initial; for example, reload(false, true) from reloadData passes the
     * selected node with preserveState false.
     */
    public synchronized void reload(boolean initial, boolean empty) {
        if (!isFrozen() && ((ProfilerFrame) getOwnerFrame()).getConnection().isConnected() && !isDetached()) {
            showNode(empty, initial ? null : getSelectedNodeData(), getExpandedNodes(), null, !empty && !initial);
        }
    }

    /**
     * Fills a new filter settings object with the selected paths, the column set's render state
     * and the class name of the current selection.
     */
    @Override
    public void syncViewState() {
        FilterSettings settings = createFilterSettings();
        settings.setSelectedNodes(getSelectedNodes());
        settings.setRenderState(getColumnSet().getRenderState());
        settings.setClassName(getClassName());
    }

    /**
     * Gives the selection name only for a class selection; with no selection or any other type it
     * gives an empty string.
     */
    private String getClassName() {
        ViewSelection selection = getViewSelection();
        return selection != null && selection.getType() == SelectionType.CLASSES ? selection.getName() : "";
    }

    @Override
    public List<NodePath> getSelectedNodes() {
        return getSelectedPaths();
    }

    @Override
    public RenderState getRenderState() {
        return getColumnSet().getRenderState();
    }

    protected abstract void showNode(boolean empty, TreeNodeData selectedNode, List<TreeNodeData> expandedNodes,
            List<NodePath> selectedPaths, boolean preserveState);

    protected abstract void requestSamples(CallTreeRequest request, Consumer<CallTreeResponse> receiver);

    /**
     * After the inherited disposal, releases the node behind every handle in the registry.
     */
    @Override
    protected void disposeNodes() {
        super.disposeNodes();
        for (TreeNodeHandle handle : getHandleRegistry().getHandles()) {
            handle.getNode().release();
        }
    }

    /**
     * Loading is marked before the superclass reads the settings and unmarked only when it accepts
     * them. The tree is then reloaded and the view state restored, in that order.
     */
    @Override
    public boolean loadSettings(Properties properties, ProfilingSettings settings) {
        setLoading(true);
        if (!super.loadSettings(properties, settings)) {
            return false;
        } else {
            setLoading(false);
            this.reload(false, true);
            this.restoreViewState();
            return true;
        }
    }

    @Override
    public TreeNodeReference findNode(DefaultMutableTreeNode nodeKey) {
        return lookupNode(nodeKey);
    }

    /**
     * Each child model gets the time resolution from the settings as they are when the model is
     * created.
     */
    @Override
    protected TreeModelBase createChildNode(CallTreeNode node) {
        return new TimeTreeModel(node, this, (TimeResolution) getSettings().getTimeResolution());
    }

    /**
     * Appends the selection and render-state legend entries after the inherited ones.
     */
    @Override
    protected void addLegendEntries(List<LegendEntry> legendEntries) {
        super.addLegendEntries(legendEntries);
        SelectionLegend.addEntries(legendEntries, this.getSelectedNodes(), getFilterDescription());
        RenderStateLegend.addEntries(legendEntries, getColumnSet().getRenderState());
    }

    @Override
    protected void createControls() {
        super.createControls();
        this.filterControl = new FilterControl();
    }

    @Override
    protected void createPanels() {
        super.createPanels();
        this.warningPanel = this.createWarningPanel();
    }

    protected WarningPanel createWarningPanel() {
        return new WarningPanel((ProfilerFrame) this.getOwnerFrame());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        this.warningPanel.addTo(this);
    }

    /**
     * With an action, it goes at the view actions position followed by a separator; with none,
     * nothing is added.
     */
    @Override
    protected void addToolbar(ToolBarBuilder toolbar) {
        super.addToolbar(toolbar);
        ViewAction action = this.createActionItem();
        if (action != null) {
            toolbar.addAction(action, VIEW_ACTIONS_POSITION);
            toolbar.addSeparator(VIEW_ACTIONS_POSITION);
        }

    }

    /**
     * The filter control is added before the inherited filter toolbar items, at normal priority
     * plus 80.
     */
    @Override
    protected void addFilterToolbar(ToolBarBuilder toolbar) {
        toolbar.add(this.filterControl, ToolBarBuilder.PRIORITY_NORMAL + 80);
        super.addFilterToolbar(toolbar);
    }

    /**
     * A fresh action from createActionItem goes into the popup at normal priority plus 50, with a
     * separator.
     */
    @Override
    protected void addPopupItems(MenuBuilder menu) {
        super.addPopupItems(menu);
        ViewAction action = this.createActionItem();
        if (action != null) {
            menu.addAction(action, MenuBuilder.PRIORITY_NORMAL + 50);
            menu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        }

    }

    @Override
    public FilterControl getFilterControl() {
        return this.filterControl;
    }

    /**
     * Each call of the returned source creates a new settings panel for the owner frame.
     */
    @Override
    public ViewModels.ViewModelSource<ViewSettingsPanel> createPanelFactory() {
        return () -> {
            return new ViewSettingsPanel((ProfilerFrame) this.getOwnerFrame());
        };
    }

    @Override
    protected TreeDecorator createTreeModel() {
        return new CallTreeDecorator(this);
    }

    @Override
    public TreeCellRenderer createRenderer() {
        return new CallTreeLegend(this);
    }

    @Override
    public boolean isFilterEnabled() {
        return false;
    }

    @Override
    public FilterHost getFilterHost() {
        return this;
    }

    @Override
    protected boolean supportsSorting() {
        return true;
    }

    /**
     * Builds the request from the node's request path and the index range. The constructor takes
     * until before from.
     */
    @Override
    protected synchronized void requestChildren(CallTreeNode node, int from, int until,
            Consumer<CallTreeResponse> receiver) {
        CallTreeRequest request = new CallTreeRequest(this.getRequestPath(node), until, from);
        this.requestSamples(request, receiver);
    }

    @Override
    protected void attachModel(CallTree model) {
        super.attachModel(model);
    }

    @Override
    protected boolean isTimeBased() {
        return this.getSettings().isTimeBased();
    }

    @Override
    protected float getScale() {
        return this.getSettings().getScale();
    }

    @Override
    protected boolean hasTotals() {
        return true;
    }

    /**
     * The cell model is an InvocationTreeMemento. getCellModel casts the inherited tree model to
     * that type, and getTreeModel and getTreeCellModel go through it, so the inherited model must
     * be the one created here.
     */
    @Override
    protected ThreadTreeTimeMemento createCellModel() {
        return new InvocationTreeMemento(this);
    }

    public InvocationTreeMemento getCellModel() {
        return (InvocationTreeMemento) super.getTreeModel();
    }

    /**
     * After the inherited restore, shows the tree again with the memento's selection, no expanded
     * nodes and no preserved state.
     */
    @Override
    protected void restoreMemento(TreeMemento memento) {
        super.restoreMemento(memento);
        this.showNode(false, memento.getSelection(), null, null, false);
    }

    @Override
    protected boolean isExpandable() {
        return true;
    }

    @Override
    protected boolean isLeafSelectable() {
        return false;
    }

    @Override
    public void applyThresholds(List<Threshold> thresholds) {
        this.updateThresholds(thresholds);
    }

    @Override
    public ThreadTreeTimeMemento getTreeModel() {
        return this.getCellModel();
    }

    @Override
    public ViewSettings getSettingsModel() {
        return this.getSettings();
    }

    @Override
    public TreeMemento getTreeCellModel() {
        return this.getCellModel();
    }

    @Override
    protected TreeMemento createTreeCellModel() {
        return this.createCellModel();
    }
}
