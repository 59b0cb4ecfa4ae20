/*
 * Displays a call graph built from a GraphData of MethodNode and MethodEdge objects. Nodes are
 * added on demand around chosen method ids. Each drawn node is shaded by its value relative to the
 * largest, and the edges that meet it are shaded by their weight relative to each other.
 * setGraphData must run first: it installs the data, resets the maps and marks every MethodEdge as
 * undrawn. buildGraph and showNodes then run populateGraph inside runWithProgress, which creates
 * nodes, links edges and records what changed in a GraphUpdate before the graph is recolored and
 * refit. Three maps link method ids, graph nodes and graph edges to the data, and each
 * MethodEdge's algo data flag tells whether it is drawn. GraphUpdate replays added and removed
 * keys, edges and node states for the undo support.
 */
package com.zendeno.frontend.callgraph;

import a.c.f;
import a.c.g;
import a.c.r;
import a.j.bo;
import a.j.dr;
import a.j.gt;

import com.welneria.framework.gui.ActionBase;
import com.welneria.framework.gui.ActionSupport;
import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.LayoutMenuItem;
import com.welneria.framework.gui.LocalizedMenu;
import com.welneria.framework.gui.MenuSupport;
import com.welneria.framework.gui.Resources;
import com.welneria.framework.gui.Toolbars;
import com.welneria.framework.gui.ToggleMenuButton;
import com.welneria.framework.gui.UiThread;
import com.welneria.framework.util.TextUtil;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.agent.d.h.af;
import com.zendeno.agent.d.h.ah;
import com.zendeno.agent.d.h.ak;
import com.zendeno.agent.d.h.aq;
import com.zendeno.agent.d.h.au;
import com.zendeno.agent.d.h.bc;
import com.zendeno.agent.d.h.bi;
import com.zendeno.agent.d.h.bl;
import com.zendeno.agent.d.h.bn;
import com.zendeno.agent.probe.structures.Metric;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.model.types.GroupBy;
import com.zendeno.core.model.types.ProbeValueScope;
import com.zendeno.core.model.types.InstrumentationMode;
import com.zendeno.core.filters.StatusFilter;
import com.zendeno.core.methods.ClassDescriptor;
import com.zendeno.core.methods.FilterItem;
import com.zendeno.core.methods.MethodRef;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.Icons;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.StyleResolver;
import com.zendeno.frontend.callgraph.actions.CopyAction;
import com.zendeno.frontend.callgraph.actions.LayoutChooser;
import com.zendeno.frontend.callgraph.actions.PrintAction;
import com.zendeno.frontend.callgraph.actions.RefreshAction;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.export.MethodFormatter;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.export.graph.GraphPanelBase;
import com.zendeno.frontend.export.graph.GraphDefaultAction;
import com.zendeno.frontend.export.graph.GraphExpandAction;
import com.zendeno.frontend.export.graph.GraphNodeAction;
import com.zendeno.frontend.export.graph.GraphUpdateBase;
import com.zendeno.frontend.export.graph.NodeExpansion;
import com.zendeno.frontend.export.graph.ZoomAction;
import com.zendeno.frontend.export.graph.ZoomFitAction;
import com.zendeno.frontend.export.graph.ZoomLevelAction;
import com.zendeno.frontend.export.graph.ZoomResetAction;
import com.zendeno.frontend.export.units.DataType;
import com.zendeno.frontend.export.actions.keys.Shortcuts;
import com.zendeno.frontend.threads.ThreadListCellRenderer;
import com.zendeno.frontend.export.threads.ThreadStatusModel;
import com.zendeno.frontend.calltree.ExtraColumns;
import com.zendeno.frontend.calltree.ParameterColumns;
import com.zendeno.frontend.calltree.state.TreeState;
import com.zendeno.frontend.cpu.LocalMessages;
import com.zendeno.frontend.cpu.ParameterPanel;
import com.zendeno.frontend.viewer.ViewerActions;
import com.zendeno.integrations.data.MethodEdge;
import com.zendeno.integrations.data.MethodNode;
import com.zendeno.views.options.ValueUnit;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Graph panel for call graph data that keeps the drawn graph in step with GraphData through
 * nodeByKey, methodNodes, edgeByKey and the Boolean algo data on each MethodEdge; each method that
 * adds or removes nodes or edges updates all of these together.
 */
public class CallGraphView2 extends GraphPanelBase implements ZoomLevelAction.Listener {

    private ParameterPanel parameterPanel;
    private CallGraphView session;
    private GraphData currentGraph;
    /**
     * Maps a method descriptor id to the graph node drawn for it; only ids present here are on
     * screen, and computeEdgeScale and applyNodeLabels iterate or probe this map to find them.
     */
    private TLongObjectHashMap<r> nodeByKey = new TLongObjectHashMap<>();
    /**
     * Reverse of nodeByKey, from a graph node back to its MethodNode; a missing entry marks a node
     * that was already removed or does not belong to the data, and removeNodeWithEdges uses that
     * to skip such nodes.
     */
    private HashMap<r, MethodNode<MethodRef>> methodNodes;
    /**
     * Links each graph edge created by linkEdge or GraphUpdate to the MethodEdge whose value and
     * count it shows in labels, tooltips and colors.
     */
    private HashMap<f, MethodEdge<MethodRef>> edgeByKey;
    /**
     * When true, node shading and the maximum use a node's total value; when false, its self value
     * only.
     */
    private boolean includeValue = false;
    /**
     * When true, the shading maximum is taken over every node in the data, not only the drawn
     * ones, so a small visible graph is not stretched to full heat.
     */
    private boolean includeSelf = false;

    private static final Color HIGHLIGHT_COLOR = new LightOrDarkColor(new Color(219, 51, 36), new Color(165, 37, 28));

    /**
     * Eleven heat steps indexed by round(ratio * 10): index 0 is the no-heat color, indexes 1 to 9
     * darken step by step, and index 10 is the highlight color reached only by nodes at or near
     * the maximum.
     */
    private static final Color[] HEAT_COLORS = new Color[]{
            NO_HEAT_COLOR,
            new LightOrDarkColor(new Color(224, 201, 192), new Color(81, 78, 80)),
            new LightOrDarkColor(new Color(224, 182, 167), new Color(85, 76, 77)),
            new LightOrDarkColor(new Color(223, 166, 148), new Color(94, 71, 71)),
            new LightOrDarkColor(new Color(223, 149, 129), new Color(103, 67, 66)),
            new LightOrDarkColor(new Color(222, 134, 113), new Color(112, 63, 60)),
            new LightOrDarkColor(new Color(222, 122, 99), new Color(121, 59, 55)),
            new LightOrDarkColor(new Color(222, 104, 81), new Color(129, 54, 50)),
            new LightOrDarkColor(new Color(221, 88, 65), new Color(138, 50, 44)),
            new LightOrDarkColor(new Color(220, 71, 50), new Color(147, 46, 39)),
            HIGHLIGHT_COLOR
    };

    /**
     * Incoming edge colors by weight: index 0 is the label foreground from the UI manager with
     * dark gray as fallback, index 1 a medium red, index 2 the highlight red; edgeColor picks the
     * index.
     */
    private static final Color[] EDGE_COLORS = new Color[]{
        new LazyUiManagerColor("Label.foreground", Color.DARK_GRAY, null),
        new Color(162, 75, 81),
        HIGHLIGHT_COLOR
    };
    private CopyAction copyAction = new CopyAction(this);
    private PrintAction printAction = new PrintAction(this);
    private RefreshAction refreshAction = new RefreshAction(this);
    private RemoveNodeAction removeNodeAction = new RemoveNodeAction(this);
    private RemoveUnconnectedNodesAction removeUnconnectedAction = new RemoveUnconnectedNodesAction(this);
    private RemoveAllButSelectedAction removeAllButSelectedAction = new RemoveAllButSelectedAction(this);
    private Action showSourceAction = new ShowSourceAction();
    private Action showBytecodeAction = new ShowBytecodeAction();
    /**
     * Zoom in and out use reciprocal factors, 4/3 and 3/4, so one step in followed by one step out
     * returns to the same scale.
     */
    private ZoomAction zoomInAction = new ZoomAction(this, 4.0/3.0);
    private ZoomAction zoomOutAction = new ZoomAction(this, 3.0/4.0);
    private ZoomFitAction zoomFitAction = new ZoomFitAction(this);
    private ZoomResetAction zoomResetAction = new ZoomResetAction(this);
    private LayoutChooser layoutChooser;

    private GraphDefaultAction defaultAction = new GraphDefaultAction(this);

    /**
     * Fixed zoom levels shared by the radio items in zoomGroup and the toggle menu button;
     * setZoomLevel keeps the radio selection, the settings panel and the graph in step.
     */
    private ZoomLevelAction zoomOneAction = new ZoomLevelAction(this, 1);
    private ZoomLevelAction zoomFourAction = new ZoomLevelAction(this, 4);
    private ZoomLevelAction zoomTwoAction = new ZoomLevelAction(this, 2);
    private ZoomLevelAction zoomThreeAction = new ZoomLevelAction(this, 3);

    private ButtonGroup zoomGroup;
    private ToggleMenuButton zoomMenuButton;

    /**
     * Sum of self values over all data nodes, set in setGraphData and forced to 1 when that sum is
     * zero.
     */
    private long totalValue;
    /**
     * Percentage of a node's callee time an outgoing edge must reach to be drawn during a partial
     * expansion; populateGraph reads it, so a change takes effect on the next expansion.
     */
    private float edgeThreshold;
    private GraphSettingsPanel settingsPanel;
    /**
     * When true, appendValue adds the per-call average in brackets after every node value.
     */
    private boolean showCounts;
    /**
     * Shared label format for node text: grouped by method, with class name and source lines, and
     * a newline separator that lastLineBreakIndex relies on.
     */
    private MethodFormatter.Options labelFormat = new MethodFormatter.Options().setGroupBy(GroupBy.METHOD).setShowClassName(true).setShowSourceLines(true).setSeparator("\n");

    /**
     * Builds the panel in a fixed order: parameter panel and layout chooser first, then the
     * settings panel, viewer setup, key binding, toolbar and sidebar.
     */
    public CallGraphView2(CallGraphView session) {
        super(session, 1);
        this.session = session;

        parameterPanel = new ParameterPanel((FrontendSession) session.getFrontendSession(), session.getOptions().getParameterOptions());
        layoutChooser = new LayoutChooser(session);

        settingsPanel = new GraphSettingsPanel(this);
        setSettingsPanel(settingsPanel);

        setAutoLayout(true);

        add(parameterPanel, BorderLayout.NORTH);

        bo view = viewer.J();
        gt defaultStyle = view.J();
        defaultStyle.g(defaultStyle.ay_() * 1.5);
        view.K().b(a.j.k.b);

        // Binds the DELETE key to removeNodeAction through the input and action maps of the
        // component returned by viewer.w(), so pressing it removes the selected nodes.
        viewer.w().getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "remove");
        viewer.w().getActionMap().put("remove", removeNodeAction);

        // buildToolbar must run before buildSidebar, because the sidebar asks zoomMenuButton,
        // created in buildToolbar, for its button and would fail on a null field otherwise.
        buildToolbar();

        add(buildSidebar(), BorderLayout.WEST);
    }

    /**
     * Calls the superclass getViewComponent explicitly, because this class overrides
     * getViewComponent to call getSession, and an unqualified call would recurse forever.
     */
    public CallGraphView getSession() {
        return (CallGraphView) super.getViewComponent();
    }

    public GraphDefaultAction getDefaultAction() {
        return defaultAction;
    }

    /**
     * Fills the panel menu through the builder in groups split by separators: output, node
     * removal, navigation, layout, undo and reset, zoom, and selection.
     */
    private void buildToolbar() {
        MenuSupport.MenuBuilder builder = createMenuBuilder();

        builder.add(printAction, MenuSupport.MenuBuilder.GROUP);
        builder.add(copyAction, MenuSupport.MenuBuilder.GROUP);
        builder.addSeparator(MenuSupport.MenuBuilder.GROUP);
        builder.add(removeNodeAction, MenuSupport.MenuBuilder.GROUP);
        builder.add(removeUnconnectedAction, MenuSupport.MenuBuilder.GROUP);
        builder.add(removeAllButSelectedAction, MenuSupport.MenuBuilder.GROUP);

        builder.addSeparator(MenuSupport.MenuBuilder.GROUP);
        builder.add(showSourceAction, MenuSupport.MenuBuilder.GROUP);
        builder.add(showBytecodeAction, MenuSupport.MenuBuilder.GROUP);
        builder.addSeparator(MenuSupport.MenuBuilder.GROUP);
        JMenuItem layoutItem = new LayoutMenuItem(layoutChooser);
        // The layout menu item shares the chooser's button model, so its checked state always
        // matches the chooser's.
        layoutItem.setModel(layoutChooser.getButtonModel());
        builder.add(session.getSelectionActions().getMenuItem(), MenuSupport.MenuBuilder.GROUP);
        builder.add(layoutItem, MenuSupport.MenuBuilder.GROUP);

        builder.addSeparator(MenuSupport.MenuBuilder.GROUP);
        builder.add(getUndoSupport().getUndoAction(), MenuSupport.MenuBuilder.GROUP);
        builder.add(getUndoSupport().getRedoAction(), MenuSupport.MenuBuilder.GROUP);
        builder.add(defaultAction, MenuSupport.MenuBuilder.GROUP);

        builder.addSeparator(MenuSupport.MenuBuilder.GROUP);
        JMenu zoomMenu = new LocalizedMenu(Resources.get("zoom.menu"));
        zoomMenu.setIcon(Icons.ZOOM);
        zoomMenu.add(zoomInAction);
        zoomMenu.add(zoomOutAction);
        zoomMenu.add(zoomResetAction);
        zoomMenu.add(zoomFitAction);
        builder.add(zoomMenu, MenuSupport.MenuBuilder.GROUP);

        // Each zoom level becomes a radio item in one ButtonGroup, so only one level is selected
        // at a time; the hidden menu also supplies the items for the toggle button.
        zoomGroup = new ButtonGroup();
        JMenu menu = new JMenu();
        zoomGroup.add(menu.add(new JRadioButtonMenuItem(zoomOneAction)));
        zoomGroup.add(menu.add(new JRadioButtonMenuItem(zoomFourAction)));
        zoomGroup.add(menu.add(new JRadioButtonMenuItem(zoomTwoAction)));
        zoomGroup.add(menu.add(new JRadioButtonMenuItem(zoomThreeAction)));
        addGroup(builder, zoomGroup);

        zoomMenuButton = new ToggleMenuButton(menu, 0);
        zoomMenuButton.setEnabled(true);
        // Starts with zoom level 1 selected without applying it; setZoomLevel is what changes the
        // graph.
        selectZoomLevel(zoomOneAction);

        builder.add(getSelectAction(), MenuSupport.MenuBuilder.GROUP);
        builder.addSeparator(MenuSupport.MenuBuilder.GROUP);
    }

    /**
     * Finds the radio item whose action is the given instance, compared by identity, and selects
     * it. If no item matches, the selection stays unchanged. The cast holds because buildToolbar
     * adds only JRadioButtonMenuItem items to zoomGroup.
     */
    private void selectZoomLevel(ZoomLevelAction zoomLevel) {
        for (Enumeration<AbstractButton> elements = zoomGroup.getElements(); elements.hasMoreElements(); ) {
            JRadioButtonMenuItem button = (JRadioButtonMenuItem) elements.nextElement();
            if (zoomLevel == button.getAction()) {
                zoomGroup.setSelected(button.getModel(), true);
                break;
            }
        }
    }

    @Override
    public void setZoomLevel(ZoomLevelAction zoomLevel) {
        settingsPanel.setZoomLevel(zoomLevel);
        selectZoomLevel(zoomLevel);
        JComponent component = (JComponent) ((FrontendSession) getOwner().getFrontendSession()).getContentComponent();
        component.paintImmediately(0, 0, component.getWidth(), component.getHeight());
        applyZoomLevel(zoomLevel.getLevel());
    }

    public LayoutChooser getLayoutAction() {
        return layoutChooser;
    }

    private JComponent buildSidebar() {
        // Single vertical column with 3 pixel side insets and no gap between rows; 6 pixel struts
        // from createSpacer mark the groups.
        JPanel sidebar = new JPanel(new MigLayout("insets 0 3 0 3, wrap", "[]", "[]0"));

        sidebar.add(Toolbars.wrap(printAction.createButton(false)));
        sidebar.add(Toolbars.wrap(copyAction.createButton(false)));
        sidebar.add(Toolbars.wrap(removeNodeAction.createButton(false)));
        sidebar.add(Toolbars.wrap(removeUnconnectedAction.createButton(false)));

        sidebar.add(createSpacer());
        sidebar.add(Toolbars.wrap(session.getSelectionActions().createButton(false)));
        sidebar.add(createSpacer());
        sidebar.add(Toolbars.wrap(zoomInAction.createButton(false)));
        sidebar.add(Toolbars.wrap(zoomOutAction.createButton(false)));
        sidebar.add(Toolbars.wrap(zoomResetAction.createButton(false)));
        sidebar.add(Toolbars.wrap(zoomFitAction.createButton(false)));

        sidebar.add(createSpacer());
        sidebar.add(Toolbars.wrap(getUndoSupport().getUndoAction().createButton(false)));
        sidebar.add(Toolbars.wrap(getUndoSupport().getRedoAction().createButton(false)));
        sidebar.add(Toolbars.wrap(defaultAction.createButton(false)));

        sidebar.add(createSpacer());
        JToggleButton component = zoomMenuButton.createButton(false);
        component.setIcon(icon);
        component.setToolTipText(Messages.get("select.layout.for.reference.graph.description"));
        sidebar.add(Toolbars.wrap(component));
        return sidebar;
    }

    private Component createSpacer() {
        Component spacer = Box.createVerticalStrut(6);
        return spacer;
    }

    public CallGraphView getOwner() {
        return session;
    }

    @Override
    public void appendPanelItems(List list) {
        super.appendPanelItems(list);
        Metric metric = parameterPanel.getMetric();
        Object threadSelection = parameterPanel.getThreadSelection();
        GroupBy groupBy = parameterPanel.getGroupBy();
        List filters = parameterPanel.getFilters();
        list.add(new ColumnSpec(Messages.get("thread.selection.parameter.label"), "threadSelection", ThreadListCellRenderer.getLabelText(threadSelection, ((FrontendSession) getSession().getFrontendSession()).getDataSource().getThreadRegistry(), false), ThreadListCellRenderer.getIcon(threadSelection)));
        if (metric instanceof ProbeValueScope) {
            ProbeValueScope scope = (ProbeValueScope) metric;
            ThreadStatusModel model = new ThreadStatusModel();
            model.setStatus(scope);
            list.add(new ColumnSpec(Messages.get("thread.status.parameter.label"), "threadStatus", scope.getDisplayName(), model));
        } else {
            list.add(new ColumnSpec(Messages.get("metric.parameter.label"), "metric", metric.getDisplayName()));
        }
        list.add(new ColumnSpec(Messages.get("aggregation.level.parameter.label"), "aggregationLevel", groupBy.getLabel()));
        if (filters != null) {
            ParameterColumns.addColumns(list, filters, this.getCallGraphSettings());
            ExtraColumns.addColumns(list, parameterPanel.getExtraOptions());
        }
    }

    /**
     * Refreshes the header and clears the graph before calling the viewer's b(0, 0) and F(); the
     * node and edge maps are left as they are.
     */
    public void refreshGraph() {
        refreshHeader();
        clearGraph();
        viewer.b(0, 0);
        viewer.F();
    }

    public ParameterPanel getParameterPanel() {
        return parameterPanel;
    }

    public boolean isIncludeValue() {
        return includeValue;
    }

    /**
     * Only stores the flag; shading changes the next time computeEdgeScale runs, for example
     * through updateView.
     */
    public void setIncludeValue(boolean b) {
        includeValue = b;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public void setIncludeSelf(boolean b) {
        includeSelf = b;
    }

    /**
     * Relabels every drawn node, but only when the value actually changes, since applyNodeLabels
     * walks all data nodes.
     */
    public void setShowSourceLines(boolean b) {
        if (isShowSourceLines() != b) {
            labelFormat.setShowSourceLines(b);
            applyNodeLabels();
        }
    }

    public boolean isShowSourceLines() {
        return labelFormat.isShowSourceLines();
    }

    /**
     * As with source lines, node labels are rebuilt only when the unit differs from the current
     * one.
     */
    public void setValueUnit(ValueUnit unit) {
        if (getValueUnit() != unit) {
            labelFormat.setValueUnit(unit);
            applyNodeLabels();
        }
    }

    public ValueUnit getValueUnit() {
        return labelFormat.getValueUnit();
    }

    /**
     * Installs new data and discards all mappings from the previous graph, so handles from before
     * this call no longer resolve. The parameter panel is filled later on the UI thread, while the
     * graph is cleared and the data is reset right away on the calling thread.
     */
    public void setGraphData(GraphData data, GroupBy groupBy, Object o, Metric metric, List<FilterItem> list, TreeState state, String s) {
        currentGraph = data;
        nodeByKey = new TLongObjectHashMap<>();
        methodNodes = new HashMap<>();
        edgeByKey = new HashMap<>();
        UiThread.runLater(() -> {
            FrontendSession session = (FrontendSession) getSession().getFrontendSession();
            StatusFilter recordFilter = session.getDataSource().getRecordingFilter();
            boolean asyncMode = session.getSessionSettings().getProfilingMode() == InstrumentationMode.ASYNC_SAMPLING;
            parameterPanel.setParameters(groupBy, o, metric, list, state, s, recordFilter, asyncMode);
            refreshHeader();
        });
        clearGraph();

        for (MethodEdge<MethodRef> edge : data.getEdges()) {
            // Marks every edge as undrawn, so the algo data checks in populateGraph and
            // GraphUpdate treat all of them as available to link.
            edge.setAlgoData(Boolean.FALSE);
        }

        totalValue = 0;
        for (MethodNode<MethodRef> methodNode : data.getNodes()) {
            totalValue += methodNode.getSelfValue();
        }
        // Keeps the total at least 1; for example, data whose self values sum to 0 leaves
        // totalValue at 1 so it is never zero.
        if (totalValue == 0) {
            totalValue = 1;
        }
    }

    /**
     * Adds the keys with callers and partial callees, then frames them: one key centers on its
     * node, more keys center on the bounds and pass them grown by 50 on every side, so bounds at
     * (100, 200) of size 300 by 400 become (50, 150, 400, 500).
     */
    public void showNodes(aq set) {
        buildGraph(set, true , true , false);
        if (set.size() == 1) {
            centerOnKey(set.iterator().nextLong());
        } else {
            Rectangle bounds = viewer.J().a();
            viewer.a(bounds.getCenterX(), bounds.getCenterY());
            viewer.a((int) bounds.getX() - 50, (int) bounds.getY() - 50, (int) bounds.getWidth() + 100, (int) bounds.getHeight() + 100);
        }
        viewer.F();
    }

    /**
     * Turns a set of method ids into a GraphUpdate. addOnly puts every id into fullNodes, where
     * its callers are added. partialNeighbors gives each id a callee expansion, PARTIAL by default
     * or FULL when updateExisting is set and the node already has a PARTIAL callee expansion.
     * Expanding a node twice therefore first adds the callees above the threshold and then all of
     * them.
     */
    public void buildGraph(aq partialNodes, boolean addOnly, boolean partialNeighbors, final boolean updateExisting) {
        final bn fullNodes = new bl();
        final ah<NodeExpansion> neighborhoodMap = new ah<>();
        if (addOnly) {
            fullNodes.a(partialNodes);
        }
        if (partialNeighbors) {
            partialNodes.forEach((au) key -> {
                NodeExpansion neighborhood = NodeExpansion.PARTIAL;
                if (updateExisting) {
                    r existingNode = nodeByKey.get(key);
                    if (existingNode != null) {
                        gt existingData = graph.l(existingNode);
                        if (existingData instanceof NodeState && ((NodeState) existingData).getCalleeExpansion() == NodeExpansion.PARTIAL) {
                            neighborhood = NodeExpansion.FULL;
                        }
                    }
                }
                neighborhoodMap.put(key, neighborhood);
            });
        }

        final GraphUpdate update = new GraphUpdate();
        // The graph is populated inside runWithProgress; its last argument is true only for fewer
        // than 1000 ids.
        runWithProgress(() -> populateGraph(update, fullNodes, neighborhoodMap), Messages.get("generating.graph.label"), partialNodes.size() < 1000);

        // A single requested id becomes the focus key of the update; with several ids no node is
        // focused.
        if (partialNodes.size() == 1) {
            update.setFocusKey(partialNodes.iterator().nextLong());
        }
        applyUpdate(update);

        computeEdgeScale();
        fitViewport();
    }

    /**
     * Recolors nodes and edges, optionally refits the view, and then calls the viewer's F()
     * through UiThread.runNow.
     */
    public void updateView(boolean refit) {
        computeEdgeScale();
        if (refit) {
            fitViewport();
        }
        UiThread.runNow(viewer::F);
    }

    /**
     * Resets the viewer rectangle to zeros and calls G() before reading the bounds from u(), then
     * applies those bounds padded by 50 on each side, the same margin showNodes uses.
     */
    private void fitViewport() {
        setFitEnabled(true);

        viewer.a(0, 0, 0, 0);
        viewer.G();
        Rectangle bounds = viewer.u();
        viewer.a((int) bounds.getX() - 50, (int) bounds.getY() - 50, (int) bounds.getWidth() + 100, (int) bounds.getHeight() + 100);
    }

    /**
     * Runs two passes over the requested ids. The first links each undrawn edge that ends at a
     * fully expanded id to its caller. The second links each undrawn edge that starts at an id to
     * its callee, skipping light edges when the expansion is partial. Both passes call recordNode
     * before changing the node's expansion flag. The algo data check keeps a MethodEdge from being
     * linked twice while it is drawn.
     */
    private void populateGraph(GraphUpdate update, final bn fullNodes, final af<NodeExpansion> neighborhoodMap) {
        // fully expanded nodes get all their callers
        fullNodes.forEach((au) key -> {
            r node = getOrCreateNode(key, update);
            MethodNode<MethodRef> methodNode = (MethodNode<MethodRef>) currentGraph.getNodesById().get(key);
            NodeState nodeState = (NodeState) graph.l(node);
            update.recordNode(key, nodeState);
            nodeState.setCallersExpanded(true);

            for (MethodEdge<MethodRef> methodEdge : methodNode.getEdges()) {
                // Only edges whose end is this key count as caller edges; the same MethodEdge list
                // also holds the node's outgoing edges, which the second pass handles.
                if (Objects.equals(methodEdge.getAlgoData(), Boolean.FALSE) && methodEdge.getEndNode().getMethodDescriptor().getId() == key) {
                    long k = methodEdge.getStartNode().getMethodDescriptor().getId();
                    r oppositeNode = getOrCreateNode(k, update);
                    if (oppositeNode != null) {
                        linkEdge(update, node, methodEdge, oppositeNode);
                    }
                }
            }
        });

        // callees are added unless a partial expansion skips edges below the threshold
        neighborhoodMap.forEach((bi<NodeExpansion>) (key, expansion) -> {
            r node = getOrCreateNode(key, update);
            MethodNode<MethodRef> methodNode = (MethodNode<MethodRef>) currentGraph.getNodesById().get(key);
            NodeState nodeState = (NodeState) graph.l(node);
            // Callee time is total minus self; edges are compared against this share rather than
            // the node's whole value.
            long methodValue = methodNode.getValue() - methodNode.getSelfValue();
            NodeExpansion neighborhood = NodeExpansion.FULL;

            for (MethodEdge<MethodRef> methodEdge : methodNode.getEdges()) {
                if (Objects.equals(methodEdge.getAlgoData(), Boolean.FALSE) && methodEdge.getStartNode().getMethodDescriptor().getId() == key) {
                    // Example: value 1000 and self 200 give 800 of callee time; with a threshold
                    // of 5 the cutoff is 40, so an edge of 30 is skipped and leaves the node
                    // PARTIAL, while an edge of 50 is linked.
                    if (expansion == NodeExpansion.PARTIAL && methodEdge.getValue() < methodValue * edgeThreshold / 100) {
                        neighborhood = NodeExpansion.PARTIAL;

                    } else {
                        long k = methodEdge.getEndNode().getMethodDescriptor().getId();
                        r oppositeNode = getOrCreateNode(k, update);
                        if (oppositeNode != null) {
                            linkEdge(update, oppositeNode, methodEdge, node);
                        }
                    }
                }
            }

            update.recordNode(key, nodeState);
            // A node whose callee edges were all linked ends as FULL, even when the requested
            // expansion was PARTIAL.
            nodeState.setCalleeExpansion(neighborhood);
        });
    }

    /**
     * In both passes of populateGraph the argument order makes graph.a receive the caller node
     * first and the callee node second. The MethodEdge is flagged as drawn before the graph edge
     * is created, and it is recorded in the update for undo.
     */
    private void linkEdge(GraphUpdate update, r node, MethodEdge<MethodRef> methodEdge, r oppositeNode) {
        methodEdge.setAlgoData(Boolean.TRUE);

        f edge = graph.a(oppositeNode, node);
        update.recordAddedEdge(methodEdge);

        edgeByKey.put(edge, methodEdge);
    }

    @Override
    protected int lastLineBreakIndex(String value) {
        return value.lastIndexOf('\n');
    }

    private NodeState getNodeState(bo view, r node) {
        return (NodeState) view.l(node);
    }

    /**
     * Shades nodes and the edges that meet them, not only edges. maxValue starts at 1, so the
     * division below never divides by zero. Example: a maximum of 800 and a node value of 400 give
     * 0.5, which heatColor maps to step 5.
     */
    private void computeEdgeScale() {
        long maxValue = 1L;
        if (includeSelf) {
            for (MethodNode<MethodRef> methodNode : currentGraph.getNodes()) {
                long nodeValue = includeValue ? methodNode.getValue() : methodNode.getSelfValue();
                if (nodeValue > maxValue) {
                    maxValue = nodeValue;
                }
            }
        } else {
            for (TLongIterator keys = nodeByKey.keySet().iterator(); keys.hasNext(); ) {
                long key = keys.next();
                MethodNode<MethodRef> methodNode = (MethodNode<MethodRef>) currentGraph.getNodesById().get(key);
                long nodeValue = includeValue ? methodNode.getValue() : methodNode.getSelfValue();
                if (nodeValue > maxValue) {
                    maxValue = nodeValue;
                }
            }
        }

        // Each drawn node gets its heat color and then its edge colors; updateEdgeColors needs
        // edgeByKey entries for every edge counted as incoming.
        for (TLongObjectIterator<r> entries = nodeByKey.iterator(); entries.hasNext(); ) {
            entries.advance();

            r node = entries.value();
            MethodNode<MethodRef> methodNode = (MethodNode<MethodRef>) currentGraph.getNodesById().get(entries.key());
            long nodeValue = includeValue ? methodNode.getValue() : methodNode.getSelfValue();
            graph.l(node).a(heatColor((double) nodeValue / maxValue));
            updateEdgeColors(graph, node);
        }
    }

    /**
     * Needs two passes: the first counts the edges whose c() is this node and finds their largest
     * value, and the second colors those edges, because edgeColor needs both figures before it can
     * pick any color.
     */
    private void updateEdgeColors(bo view, r node) {
        long maxEdgeValue = 0;
        long incomingCount = 0;

        for (g edges = node.j(); edges.d(); edges.b()) {
            f edge = edges.h();
            if (edge.c() == node) {
                ++incomingCount;

                MethodEdge<MethodRef> methodEdge = edgeByKey.get(edge);
                if (maxEdgeValue < methodEdge.getValue()) {
                    maxEdgeValue = methodEdge.getValue();
                }
            }
        }

        for (g edges = node.j(); edges.d(); edges.b()) {
            f edge = edges.h();
            if (edge.c() == node) {
                view.k(edge).a(edgeColor(incomingCount, edgeByKey.get(edge), maxEdgeValue));
            }
        }
    }

    /**
     * With three or more incoming edges, values above 66 percent of the maximum take index 2 and
     * those above 33 percent take index 1. With exactly two, values above half take index 1. A
     * single edge keeps index 0. Example: three edges of 900, 400 and 100 give cutoffs 594 and
     * 297, so they take indexes 2, 1 and 0.
     */
    private static Color edgeColor(long incomingCount, MethodEdge<MethodRef> edge, long maxEdgeValue) {
        if (incomingCount > 2) {
            if (edge.getValue() > (long) (0.66 * (double) maxEdgeValue)) {
                return EDGE_COLORS[2];

            } else if (edge.getValue() > (long) (0.33 * (double) maxEdgeValue)) {
                return EDGE_COLORS[1];
            }

        } else if (incomingCount > 1) {
            if (edge.getValue() > (long) (0.5 * (double) maxEdgeValue)) {
                return EDGE_COLORS[1];
            }
        }

        return EDGE_COLORS[0];
    }

    private Color heatColor(double d) {
        // Math.round rounds halves up: a ratio of 0.05 maps to step 1 and 1.0 to step 10; any
        // index outside 0 to 10 falls back to the no-heat color at index 0.
        int idx = (int) Math.round(d * 10.0d);
        if (idx >= HEAT_COLORS.length || idx < 0) {
            idx = 0;
        }
        return HEAT_COLORS[idx];
    }

    /**
     * Walks all data nodes but only relabels and resizes those drawn, found through nodeByKey; the
     * rest are skipped, so the next getOrCreateNode picks up the current format when it builds
     * their label.
     */
    private void applyNodeLabels() {
        bo graphView = viewer.J();
        for (MethodNode<MethodRef> value : currentGraph.getNodes()) {
            r graphNode = nodeByKey.get(value.getMethodDescriptor().getId());
            if (graphNode != null) {
                gt nodeIndexData = graphView.l(graphNode);
                if (nodeIndexData != null) {
                    setNodeLabel(nodeIndexData, describeNode(value));
                    adjustNodeSize(nodeIndexData);
                }
            }
        }
    }

    /**
     * Returns the cached node for a key or creates it with its label and size and records it in
     * both maps. GraphUpdate passes a null update when replaying, so the replay does not record
     * the node a second time.
     */
    private r getOrCreateNode(long key, GraphUpdate update) {
        r node = nodeByKey.get(key);
        if (node == null) {
            MethodNode<MethodRef> methodNode = (MethodNode<MethodRef>) currentGraph.getNodesById().get(key);
            node = createNode(describeNode(methodNode));
            if (update != null) {
                update.recordAddedNode(methodNode.getMethodDescriptor().getId());
            }
            adjustNodeSize(graph.l(node));
            nodeByKey.put(key, node);
            methodNodes.put(node, methodNode);
        }
        return node;
    }

    /**
     * Builds the label as method name, newline, then total and self values, plus a call count only
     * in instrumentation mode and when the count is positive. It also changes the MethodNode:
     * negative self values become 0, and a total below self is raised to self.
     */
    private String describeNode(MethodNode<MethodRef> methodNode) {
        StringBuilder text = new StringBuilder();
        appendMethodName(text, methodNode.getMethodDescriptor(), labelFormat);

        if (methodNode.getSelfValue() < 0) {
            methodNode.setSelfValue(0);
        }
        if (methodNode.getValue() < methodNode.getSelfValue()) {
            methodNode.setValue(methodNode.getSelfValue());
        }

        long count = methodNode.getCount();
        text.append('\n');
        appendValue(text, methodNode.getValue(), count);
        text.append(", ");
        appendValue(text, methodNode.getSelfValue(), count);
        text.append(" self");
        if (count > 0) {
            if (((FrontendSession) getOwner().getFrontendSession()).getJvmSettings().getProfilingMode() == InstrumentationMode.INSTRUMENTATION) {
                text.append(", ").append(count).append(" ").append(getCountAbbreviation());
            }
        }
        return text.toString();
    }

    /**
     * With counts shown, a value of 1200 over 4 calls adds a bracketed average of 300; the
     * division is integer division and runs only when count is positive.
     */
    private void appendValue(StringBuilder builder, long value, long count) {
        builder.append(formatValue(value, labelFormat.getValueUnit()));
        if (showCounts && count > 0) {
            builder.append(" [");
            builder.append(formatValue(value / count, ValueUnit.AUTOMATIC));
            builder.append("]");
        }
    }

    /**
     * A null method ref is the bucket of filtered calls, and a ref without a class prints just its
     * method name. Otherwise the group-by in the options follows the parameter panel's current
     * setting.
     */
    private void appendMethodName(StringBuilder builder, MethodRef methodRef, MethodFormatter.Options options) {
        if (methodRef == null) {
            builder.append(LocalMessages.get("filtered.calls.label"));
        } else {
            ClassDescriptor declaringClass = methodRef.getClassDescriptor();

            if (declaringClass == null) {
                builder.append(methodRef.getMethodName());
            } else {
                MethodFormatter.appendMethod(options.setGroupBy(getLabelGroup()), builder, declaringClass, methodRef, 0, getCallGraphSettings());
            }
        }
    }

    private void centerOnKey(long key) {
        centerOnNode(nodeByKey.get(key));
    }

    @Override
    protected void performAction(r node, LinkedHashSet selection, Action action) {
        if (action instanceof GraphExpandAction) {
            bc list = new ak();
            for (Object object : selection) {
                MethodNode<MethodRef> methodNode = methodNodes.get((r) object);
                if (methodNode != null) {
                    list.b(methodNode.getMethodDescriptor().getId());
                }
            }
            GraphExpandAction expandAction = (GraphExpandAction) action;
            buildGraph(list, expandAction.isAddNodes(), expandAction.isAddNeighbors(), true);
            return;
        }
        if (action instanceof RemoveNodeAction) {
            // Every selected node is removed in one update, so a single undo restores them all;
            // the focus key is set only when one node was selected.
            GraphUpdate update = createUpdate();
            for (Object object : selection) {
                r removeNode = (r) object;
                removeNodeWithEdges(removeNode, update, selection.size() == 1);
            }
            applyUpdate(update);

        } else if (action instanceof RemoveUnconnectedNodesAction) {
            removeUnconnectedNodes(selection);

        } else if (action instanceof RemoveAllButSelectedAction) {
            removeAllButSelected(selection);
        }
        updateView(action instanceof GraphNodeAction ? ((GraphNodeAction) action).isFitAfterAction() : true);
    }

    /**
     * Each update is an inner GraphUpdate bound to this view, so its replay reads and writes this
     * view's maps.
     */
    protected GraphUpdate createUpdate() {
        return new GraphUpdate();
    }

    /**
     * Does nothing for a node with no MethodNode, which guards against removing it twice. For each
     * edge it resets the expansion flag of the node at the far end, removes the edge from the
     * graph and from edgeByKey, and marks the MethodEdge undrawn so a later expansion can link it
     * again. Each node state is recorded before it changes.
     */
    protected void removeNodeWithEdges(r node, GraphUpdate update, boolean primaryTarget) {
        MethodNode<MethodRef> methodNode = methodNodes.remove(node);
        if (methodNode != null) {
            update.recordNode(methodNode.getMethodDescriptor().getId(), graph.l(node));
            g edgeIterator = node.j();
            while (edgeIterator.d()) {
                f edge = edgeIterator.h();
                if (edge.c() == node) {
                    NodeState nodeState = getNodeState(graph, edge.d());
                    update.recordNodeState(edge.d(), nodeState);
                    nodeState.setCallersExpanded(false);

                } else {
                    NodeState startNodeState = getNodeState(graph, edge.c());
                    update.recordNodeState(edge.c(), startNodeState);
                    startNodeState.setCalleeExpansion(NodeExpansion.UNEXPANDED);
                }
                graph.c(edge);

                MethodEdge<MethodRef> removedEdge = edgeByKey.remove(edge);
                update.recordRemovedEdge(removedEdge);
                removedEdge.setAlgoData(Boolean.FALSE);

                edgeIterator.b();
            }

            removeNodeView(node);

            long removedKey = methodNode.getMethodDescriptor().getId();
            nodeByKey.remove(removedKey);
            if (primaryTarget) {
                update.setFocusKey(removedKey);
            }
        }
    }

    @Override
    protected void updateEnablement(boolean enabled) {
        // Source, bytecode and the selection actions need exactly one selected node, while the
        // other actions only need the panel to be enabled.
        boolean nodeSelected = enabled && getSelection().size() == 1;

        copyAction.setEnabled(enabled);
        printAction.setEnabled(enabled);
        refreshAction.setEnabled(enabled);

        showSourceAction.setEnabled(nodeSelected);
        showBytecodeAction.setEnabled(nodeSelected);
        removeNodeAction.setEnabled(enabled);
        removeUnconnectedAction.setEnabled(enabled);
        removeAllButSelectedAction.setEnabled(enabled);

        session.getSelectionActions().updateEnabled(nodeSelected, false, false);
    }

    public RemoveUnconnectedNodesAction getRemoveUnconnectedAction() {
        return removeUnconnectedAction;
    }

    public RemoveAllButSelectedAction getRemoveAllButSelectedAction() {
        return removeAllButSelectedAction;
    }

    public ZoomAction getZoomInAction() {
        return zoomInAction;
    }

    public ZoomAction getZoomOutAction() {
        return zoomOutAction;
    }

    public ZoomFitAction getZoomFitAction() {
        return zoomFitAction;
    }

    public ZoomResetAction getZoomResetAction() {
        return zoomResetAction;
    }

    public CopyAction getCopyAction() {
        return copyAction;
    }

    public PrintAction getPrintAction() {
        return printAction;
    }

    public RemoveNodeAction getRemoveNodeAction() {
        return removeNodeAction;
    }

    /**
     * Raw numbers are shown only when the raw values option is on and the metric is RUNNING;
     * otherwise the value is formatted as time in the given unit.
     */
    private String formatValue(long value, ValueUnit unit) {
        StringBuilder builder = new StringBuilder();
        if (getSession().getOptions().isShowRawValues() && parameterPanel.getMetric() == ProbeValueScope.RUNNING) {
            ValueFormatter.appendNumber(builder, value);
        } else {
            ValueFormatter.appendValue(builder, value, DataType.TIME, unit);
        }
        return builder.toString();
    }

    @Override
    protected void refreshAfterChange() {
        refreshAction.actionPerformed(new ActionEvent(this, 0, null));
    }

    @Override
    protected String getTitle() {
        return LocalMessages.get("call.graph.view.title");
    }

    @Override
    protected void appendNodeTitle(StringBuilder builder, r node) {
        MethodNode<MethodRef> methodNode = methodNodes.get(node);
        if (methodNode != null) {
            StringBuilder buffer2 = new StringBuilder();
            appendMethodName(buffer2, methodNode.getMethodDescriptor(), labelFormat.copy().setShowSourceLines(false).setSeparator("."));
            TextUtil.appendText(builder, buffer2.toString(), false, false);
        }
    }

    @Override
    protected String getEdgeLabel(f edge) {
        MethodEdge<MethodRef> methodEdge = edgeByKey.get(edge);
        if (methodEdge != null) {
            StringBuilder edgeLabel = new StringBuilder();
            edgeLabel.append(formatValue(methodEdge.getValue(), ValueUnit.AUTOMATIC));
            if (methodEdge.getCount() > 0) {
                edgeLabel.append(", ").append(methodEdge.getCount()).append(" ").append(getCountAbbreviation());
            }
            return edgeLabel.toString();
        }
        return null;
    }

    @Override
    protected String getTooltip(dr event) {
        f edge = event.o();
        MethodEdge<MethodRef> methodEdge = edgeByKey.get(edge);
        if (methodEdge != null) {
            StringBuilder tooltip = new StringBuilder("<html>");
            tooltip.append(formatValue(methodEdge.getValue(), ValueUnit.AUTOMATIC));
            if (methodEdge.getCount() > 0) {
                tooltip.append(", ").append(methodEdge.getCount()).append(" ").append(getCountAbbreviation());
            }
            appendEdgeEnd(tooltip, edge, true, "<br>" + LocalMessages.get("from.method.label") + " ");
            appendEdgeEnd(tooltip, edge, false, "<br>" + LocalMessages.get("to.method.label") + " ");
            return tooltip.toString();
        }

        r node = event.m();
        if (node != null) {
            final MethodNode methodNode = methodNodes.get(node);
            final boolean showTooltip = session.isSignatureTooltipEnabled() && getLabelGroup() == GroupBy.METHOD;

            if (methodNode != null && (isShowSourceLines() || showTooltip)) {
                StringBuilder tooltip = new StringBuilder("<html>");
                if (isShowSourceLines()) {
                    appendMethodName(tooltip, methodNodes.get(node).getMethodDescriptor(), labelFormat.copy().setShowSourceLines(false).setShowPackageName(false));
                }
                if (showTooltip) {
                    MethodRef methodRef = (MethodRef) methodNode.getMethodDescriptor();
                    if (isShowSourceLines()) {
                        tooltip.append("<br>");
                    }
                    appendSignature(tooltip, methodRef);
                }
                return tooltip.toString();
            }
        }

        return null;
    }

    public GroupBy getLabelGroup() {
        return parameterPanel.getGroupBy();
    }

    /**
     * Escapes the method name, so a name such as "<init>" shows as "&lt;init&gt;". A signature
     * with commas is split into one indented line per parameter with the commas kept, while a
     * single parameter stays on the name's line. Either way the html ends with ")</html>".
     */
    private void appendSignature(StringBuilder buffer, MethodRef methodRef) {
        buffer.append(escapeHtml(methodRef.getMethodName())).append("(");
        String prettySignature = SignatureParser.getVerbose(methodRef.getMethodSignature());
        if (prettySignature.indexOf(',') > -1) {
            StringTokenizer tokenizer = new StringTokenizer(prettySignature, ",");
            while (tokenizer.hasMoreTokens()) {
                buffer.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;").append(tokenizer.nextToken().trim());
                if (tokenizer.hasMoreTokens()) {
                    buffer.append(",");
                }
            }
        } else {
            buffer.append(prettySignature);
        }
        buffer.append(")</html>");
    }

    private static String escapeHtml(String text) {
        return text.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    public float getEdgeThreshold() {
        return edgeThreshold;
    }

    /**
     * Only stores the percentage; nodes already in the graph keep their edges until they are
     * expanded again.
     */
    public void setEdgeThreshold(float edgeThreshold) {
        this.edgeThreshold = edgeThreshold;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        session.onViewRefreshed();
    }

    public boolean isShowCounts() {
        return showCounts;
    }

    /**
     * Relabels the drawn nodes only when the flag actually changes.
     */
    public void setShowCountsFlag(boolean b) {
        if (showCounts != b) {
            showCounts = b;
            applyNodeLabels();
        }
    }

    /**
     * Shows the single key with its callers and callees, then focuses its node; if no node was
     * created for the key, nothing is focused.
     */
    public void showNode(long key) {
        showNodes((aq) bc.of(key));
        r node = nodeByKey.get(key);
        if (node != null) {
            focusNode(node, true);
        }
    }

    private String getCountAbbreviation() {
        // The count abbreviation follows the metric: invocations for invocation-based metrics,
        // events for all others.
        if (parameterPanel.getMetric().isInvocationBased()) {
            return Messages.get("invocations.abbreviation");
        } else {
            return Messages.get("events.abbreviation");
        }
    }

    @Override
    protected GraphUpdateBase createUpdateBase() {
        return createUpdate();
    }

    @Override
    protected void performRemoval(r node, GraphUpdateBase updateBase, boolean primaryTarget) {
        removeNodeWithEdges(node, (GraphUpdate) updateBase, primaryTarget);
    }

    @Override
    public ViewComponent getViewComponent() {
        return getSession();
    }

    private StyleResolver getCallGraphSettings() {
        return ((FrontendSession) getSession().getFrontendSession()).getDisplaySettings();
    }

    public Action getShowSourceAction() {
        return showSourceAction;
    }

    public Action getShowBytecodeAction() {
        return showBytecodeAction;
    }

    public ZoomLevelAction getZoomOneAction() {
        return zoomOneAction;
    }

    public ZoomLevelAction getZoomTwoAction() {
        return zoomTwoAction;
    }

    public ZoomLevelAction getZoomFourAction() {
        return zoomFourAction;
    }

    public ZoomLevelAction getZoomThreeAction() {
        return zoomThreeAction;
    }

    /**
     * Returns null when the selected node has no MethodNode, which the show source and show
     * bytecode actions treat as nothing to do.
     */
    public MethodRef getSelectedMethod() {
        MethodNode<MethodRef> methodRefMethodNode = methodNodes.get(getSelectedNode());
        if (methodRefMethodNode == null) {
            return null;
        } else {
            return methodRefMethodNode.getMethodDescriptor();
        }
    }

    /**
     * Starts disabled; updateEnablement turns it on only while exactly one node is selected. After
     * the source is opened, the panel is marked as navigated away.
     */
    private class ShowSourceAction extends ActionBase {

        final CallGraphView2 owner;

        public ShowSourceAction() {
            owner = CallGraphView2.this;
            putValue(Action.NAME, Messages.get("show.source.action"));
            ViewerActions.SOURCE.apply(this);
            putValue(ACCELERATOR_KEY, Shortcuts.SHOW_SOURCE);
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            MethodRef methodRef = owner.getSelectedMethod();
            if (methodRef == null) {
                return;
            }

            final FrontendSession session = (FrontendSession) owner.getSession().getFrontendSession();
            FrontendApplication.getInstance().showSource(session, methodRef.getClassDescriptor(), methodRef, session.getSessionConf(), session.getDisplaySettings());
            owner.setNavigatedAway(true);
        }
    }

    /**
     * Mirrors ShowSourceAction for bytecode but sets no accelerator key.
     */
    private class ShowBytecodeAction extends ActionBase {

        final CallGraphView2 owner;

        public ShowBytecodeAction() {
            owner = CallGraphView2.this;
            putValue(Action.NAME, Messages.get("show.bytecode.action"));
            ViewerActions.BYTECODE.apply(this);
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            MethodRef methodRef = owner.getSelectedMethod();
            if (methodRef == null) {
                return;
            }

            final FrontendSession session = (FrontendSession) owner.getSession().getFrontendSession();
            FrontendApplication.getInstance().showBytecode(session, methodRef.getClassDescriptor(), methodRef, session.getSessionConf(), session.getDisplaySettings());
            owner.setNavigatedAway(true);
        }
    }

    /**
     * Removing nodes keeps the current view instead of refitting, so the remaining graph does not
     * jump.
     */
    public static class RemoveNodeAction extends GraphNodeAction {

        public RemoveNodeAction(GraphPanelBase panelBase) {
            super(panelBase);
            putValue(Action.NAME, Messages.get("remove.node.action"));
            ActionSupport.DELETE_SHORTCUT.apply(this);
            putValue(Action.SHORT_DESCRIPTION, Messages.get("remove.node.from.graph.description"));
        }

        @Override
        public boolean isFitAfterAction() {
            return false;
        }
    }

    public static class RemoveUnconnectedNodesAction extends GraphNodeAction {

        /**
         * Loaded once when the class initializes and shared by every instance of this action.
         */
        private static final ActionIcon ICON = Icons.load("recycle.svg");

        public RemoveUnconnectedNodesAction(GraphPanelBase panelBase) {
            super(panelBase);
            putValue(Action.NAME, LocalMessages.get("remove.unconnected.nodes.action"));
            ICON.apply(this);
            putValue(Action.SHORT_DESCRIPTION, LocalMessages.get("remove.unconnected.nodes.description"));
        }

        @Override
        public boolean isFitAfterAction() {
            return false;
        }
    }

    public static class RemoveAllButSelectedAction extends GraphNodeAction {

        public RemoveAllButSelectedAction(GraphPanelBase panelBase) {
            super(panelBase);
            putValue(Action.NAME, Messages.get("remove.all.but.selected.nodes.action"));
            putValue(Action.SHORT_DESCRIPTION, Messages.get("remove.all.but.selected.nodes.description"));
        }
    }

    public class GraphUpdate extends GraphUpdateBase {

        final CallGraphView2 owner;

        public GraphUpdate() {
            owner = CallGraphView2.this;
        }

        /**
         * Returns the method id of a node, or null when the node no longer has a MethodNode.
         */
        protected Long keyOf(r node) {
            MethodNode<MethodRef> methodNode = owner.methodNodes.get(node);
            return methodNode != null ? methodNode.getMethodDescriptor().getId() : null;
        }

        // returns the previous states of the removed and changed nodes
        @Override
        protected Map applyUpdate(List addedKeys, List removedKeys, List addedEdges, List removedEdges, Map changedStates) {
            gt existingData;
            // Added nodes are created before added edges, so both ends of a replayed edge can be
            // found in nodeByKey.
            for (Long key : (List<Long>) addedKeys) {
                owner.getOrCreateNode(key, null);
            }
            for (MethodEdge<MethodRef> methodEdge : (List<MethodEdge>) addedEdges) {
                // Only undrawn edges whose two ends are both present are linked; an edge already
                // flagged as drawn is left alone so it is not duplicated.
                if (Objects.equals(methodEdge.getAlgoData(), Boolean.FALSE)) {
                    r node1 = owner.nodeByKey.get(methodEdge.getStartNode().getMethodDescriptor().getId());
                    r node2 = owner.nodeByKey.get(methodEdge.getEndNode().getMethodDescriptor().getId());
                    if (node1 != null && node2 != null) {
                        methodEdge.setAlgoData(Boolean.TRUE);
                        f edge = owner.graph.a(node1, node2);
                        owner.edgeByKey.put(edge, methodEdge);
                    }
                }
            }
            for (MethodEdge<MethodRef> methodEdge : (List<MethodEdge>) removedEdges) {
                r node1 = owner.nodeByKey.get(methodEdge.getStartNode().getMethodDescriptor().getId());
                if (node1 != null) {
                    // Removes the graph edge from the start node whose other end has the recorded
                    // end id, and clears the drawn flag so the edge can be linked again later.
                    for (g edges = node1.l(); edges.d(); edges.b()) {
                        f edge = edges.h();
                        if (Objects.equals(owner.methodNodes.get(edge.d()).getMethodDescriptor().getId(), methodEdge.getEndNode().getMethodDescriptor().getId())) {
                            methodEdge.setAlgoData(Boolean.FALSE);
                            owner.edgeByKey.remove(edge);
                            owner.graph.c(edge);
                        }
                    }
                }
            }
            Map rememberedStates = new HashMap();
            // Edges are handled before nodes; for each removed key the current style is kept so
            // the reverse update can restore it, and the node leaves both maps and the graph.
            for (Long key : (List<Long>) removedKeys) {
                r node1 = owner.nodeByKey.remove(key);
                if (node1 != null) {
                    if ((existingData = owner.graph.l(node1)) instanceof NodeState) {
                        NodeState nodeState = (NodeState) existingData;
                        rememberedStates.put(key, nodeState.getStyle());
                    }
                    owner.methodNodes.remove(node1);
                    owner.graph.c(node1);
                }
            }
            if (changedStates != null) {
                // Each changed node's current style is saved before the new expansion flags are
                // applied, so the returned map can undo this step.
                for (Map.Entry<Long, NodeStyle> entry : (Set<Map.Entry<Long, NodeStyle>>) changedStates.entrySet()) {
                    r node1 = owner.nodeByKey.get(entry.getKey());
                    if (node1 != null && (existingData = owner.graph.l(node1)) instanceof NodeState) {
                        NodeState nodeState = (NodeState) existingData;
                        rememberedStates.put(entry.getKey(), nodeState.getStyle());
                        nodeState.setCallersExpanded(entry.getValue().isCallersExpanded());
                        nodeState.setCalleeExpansion(entry.getValue().getCalleeExpansion());
                    }
                }
            }
            // Recolors and refits after every replay, then focuses the focus key's node only if it
            // still exists.
            owner.computeEdgeScale();
            owner.fitViewport();

            if (focusKey != null) {
                r focusNode = owner.nodeByKey.get((Long) focusKey);
                if (focusNode != null) {
                    owner.focusNode(focusNode, true);
                }
            }

            owner.viewer.F();
            return rememberedStates;
        }

        @Override
        protected Object getNodeKey(r node) {
            return keyOf(node);
        }
    }
}
