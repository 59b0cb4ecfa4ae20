/*
 * Builds a graph view panel with a vertical toolbar on the left and a ReferenceGraphView in the
 * center, and owns the actions that drive it: layout, fit, expand, zoom, history, refresh, export
 * and the four layout choices. createComponents makes the GraphTab and the panel, createActions
 * makes the actions, and initActions binds the actions to the panel. The four layout choices are
 * radio items in one ButtonGroup; that group backs the toolbar drop-down and is also passed to
 * LayoutSupport.addLayoutMenu. changeLayout applies a chosen layout and marks it in the group.
 * Selection flows through selectNodes and resetSelection, which record fromSelection and refresh
 * the ViewContext, and the self time limit lives in the session-wide graph settings reached
 * through the GraphTab.
 */
package com.zendeno.frontend.graph.view;

import com.welneria.framework.gui.BaseAction;
import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.DropDownButton;
import com.welneria.framework.gui.IconMenu;
import com.welneria.framework.gui.MenuState;
import com.welneria.framework.gui.Strings;
import com.welneria.framework.gui.ToolbarButtons;
import com.welneria.framework.gui.history.NavigationHistory;
import com.welneria.framework.gui.navigation.NavigationHistoryProvider;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.analysis.results.OperationResult;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.dump.HeapItemDump;
import com.zendeno.frontend.Icons;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.common.filter.AbstractGraphView;
import com.zendeno.frontend.common.filter.actions.ActualSizeAction;
import com.zendeno.frontend.common.filter.actions.CenterInViewAction;
import com.zendeno.frontend.common.filter.actions.LayoutAction;
import com.zendeno.frontend.common.filter.actions.LayoutSupport;
import com.zendeno.frontend.common.filter.actions.ZoomAction;
import com.zendeno.frontend.common.filter.actions.ZoomToFitAction;
import com.zendeno.frontend.common.filter.output.OutputAction;
import com.zendeno.frontend.view.ViewController;
import com.zendeno.frontend.heapwalker.view.HeapWalkerView;
import com.zendeno.frontend.view.heapwalker.panels.ViewContext;
import com.zendeno.frontend.view.heapwalker.panels.references.ReferencesComponent;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.FlatNavigationAction;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.GraphExpandAction;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.GraphExportAction;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.GraphFitAction;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.GraphHistoryAction;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.GraphLayoutAction;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.GraphOptionsAction;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.GraphRefreshAction;
import com.zendeno.session.EventDispatcher;
import com.zendeno.session.SessionManager;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

/**
 * Implements LayoutAction.Listener so the layout actions created below, which receive this view,
 * can call back changeLayout; as NavigationHistoryProvider it answers back/forward requests from
 * the panel's path navigation.
 */
public class CallGraphView extends AbstractGraphView<MainFrame> implements NavigationHistoryProvider, LayoutAction.Listener, ReferencesComponent {
    /**
     * Supplies the owning view through getController and is refreshed after every selection
     * change.
     */
    private ViewContext context;
    private GraphTab graphTab;
    private GraphLayoutAction layoutAction;
    private GraphFitAction fitAction;
    private GraphExpandAction expandAction;
    private GraphOptionsAction optionsAction;

    private GraphExportAction exportAction;
    //Zoom/navigate actions
    private ZoomAction zoomInAction;
    private ZoomAction zoomOutAction;
    private ZoomToFitAction zoomToFitAction;
    private ActualSizeAction actualSizeAction;
    private CenterInViewAction centerAction;

    //layout activation actions
    private LayoutAction treeLayout;
    private LayoutAction organicLayout;
    private LayoutAction hierarchicLayout;
    private LayoutAction circularLayout;

    private GraphHistoryAction historyAction;
    private FlatNavigationAction flatNavigationAction;
    private GraphRefreshAction refreshAction;
    private DropDownButton layoutButton;

    private ButtonGroup layoutGroup;

    private ReferenceGraphView graphPanel;
    /**
     * True after selectNodes shows chosen items and false after resetSelection; only read through
     * isFromSelection.
     */
    private boolean fromSelection;

    public CallGraphView(ViewContext context, ViewController controller) {
        super(controller);
        this.context = context;
        initialize();
    }

    public ReferenceGraphView getGraphPanel() {
        return graphPanel;
    }

    public GraphTab getGraphTab() {
        return graphTab;
    }

    @Override
    public void onActivated() {
        // The base class finishes its activation work before the tab reselects its current
        // selection, so the reselection runs on every activation.
        super.onActivated();
        // select the current selection
        graphTab.selectCurrent();
    }

    @Override
    protected boolean export(PrintWriter writer, File exportFile) {
        return false;
    }

    /**
     * When the values are unchanged nothing happens. Otherwise the tab is reloaded first and only
     * then is resetSelection run, which also sets fromSelection to false and refreshes the
     * context.
     */
    public void applyFilter(boolean valuesChanged) {
        if (valuesChanged) {
            graphTab.reload();
            resetSelection();
        }
    }

    public GraphHistoryAction getHistoryAction() {
        return historyAction;
    }

    public FlatNavigationAction getFlatNavigationAction() {
        return flatNavigationAction;
    }

    public GraphRefreshAction getRefreshAction() {
        return refreshAction;
    }

    //zoom and navigate actions
    public GraphLayoutAction getLayoutAction() {
        return layoutAction;
    }

    public GraphFitAction getFitAction() {
        return fitAction;
    }

    public GraphExpandAction getExpandAction() {
        return expandAction;
    }

    public ZoomAction getZoomInAction() {
        return zoomInAction;
    }

    public CenterInViewAction getCenterAction() {
        return centerAction;
    }

    public ZoomAction getZoomOutAction() {
        return zoomOutAction;
    }

    public ZoomToFitAction getZoomToFitAction() {
        return zoomToFitAction;
    }

    public ActualSizeAction getActualSizeAction() {
        return actualSizeAction;
    }

    public GraphExportAction getExportAction() {
        return exportAction;
    }

    //layout actions
    public LayoutAction getTreeLayout() {
        return treeLayout;
    }

    public LayoutAction getOrganicLayout() {
        return organicLayout;
    }

    public LayoutAction getHierarchicLayout() {
        return hierarchicLayout;
    }

    public LayoutAction getCircularLayout() {
        return circularLayout;
    }

    @Override
    public OutputAction getOutputAction() {
        // The current output source is pushed into the panel on every call, so the returned action
        // works from the source in effect now rather than one set earlier.
        graphPanel.setOutputSource(getOutputSource());
        return graphPanel.getOutputAction();
    }

    /**
     * The base class's actions are created first. The four layout choices then become radio items
     * in one ButtonGroup so only one is marked at a time, that menu is wrapped in the toolbar
     * drop-down, the tree layout is marked as the start state, and finally the actions are bound
     * to graphPanel.
     */
    @Override
    protected void createActions() {
        super.createActions();

        // initialize fields
        layoutAction = new GraphLayoutAction();
        fitAction = new GraphFitAction();
        expandAction = new GraphExpandAction();
        optionsAction = new GraphOptionsAction();
        historyAction = new GraphHistoryAction();
        flatNavigationAction = new FlatNavigationAction();
        refreshAction = new GraphRefreshAction();
        exportAction = new GraphExportAction(this);

        // Each layout action receives this view, which is a LayoutAction.Listener, and its own
        // integer id; the radio items below are added in the order tree, organic, circular,
        // hierarchic, which is not the id order.
        treeLayout = new LayoutAction(this, 1);
        organicLayout = new LayoutAction(this, 4);
        circularLayout = new LayoutAction(this, 2);
        hierarchicLayout = new LayoutAction(this, 3);

        // The two factors are reciprocals: 4/3 × 0.75 = 1, so one zoom in followed by one zoom out
        // returns to the starting scale. Only the zoom-in action gets graphPanel here; both are
        // bound to it again in initActions.
        zoomInAction = new ZoomAction(graphPanel, 4.0 / 3.0);
        zoomOutAction = new ZoomAction(0.75);
        zoomToFitAction = new ZoomToFitAction();
        actualSizeAction = new ActualSizeAction();
        centerAction = new CenterInViewAction();

        layoutGroup = new ButtonGroup();
        JMenu layoutMenu = new JMenu();
        // JMenu.add returns the item it was given, so each item is both in the menu and registered
        // in the group.
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(treeLayout)));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(organicLayout)));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(circularLayout)));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(hierarchicLayout)));
        // for the layout toolbar menu
        layoutButton = new DropDownButton(layoutMenu, 0);
        layoutButton.setEnabled(true);

        // select the initial layout
        markLayoutSelected(treeLayout);

        initActions();
    }

    /**
     * Called from both createActions and createComponents. It reads the listed action fields and
     * graphPanel, so whichever call comes last decides which panel the actions point at.
     * exportAction and the four layout actions are not bound here.
     */
    private void initActions() {
        layoutAction.setGraphView(graphPanel);
        fitAction.setGraphView(graphPanel);
        expandAction.setGraphView(graphPanel);
        optionsAction.setGraphView(graphPanel);
        zoomInAction.setGraphView(graphPanel);
        zoomOutAction.setGraphView(graphPanel);
        zoomToFitAction.setGraphView(graphPanel);
        actualSizeAction.setGraphView(graphPanel);
        centerAction.setGraphView(graphPanel);
        historyAction.setGraphView(graphPanel);
        flatNavigationAction.setGraphView(graphPanel);
        refreshAction.setGraphView(graphPanel);
    }

    @Override
    protected void fillMenu(MenuBuilder adapter) {
        // The graph entries go after the base class's entries, all at high priority and grouped by
        // separators. Only the find action is placed at bottom priority.
        super.fillMenu(adapter);
        adapter.add(layoutAction, MenuBuilder.PRIORITY_HIGH);
        adapter.add(fitAction, MenuBuilder.PRIORITY_HIGH);
        adapter.add(expandAction, MenuBuilder.PRIORITY_HIGH);
        adapter.addSeparator(MenuBuilder.PRIORITY_HIGH);
        adapter.add(refreshAction, MenuBuilder.PRIORITY_HIGH);
        adapter.add(historyAction, MenuBuilder.PRIORITY_HIGH);
        adapter.add(flatNavigationAction, MenuBuilder.PRIORITY_HIGH);
        adapter.add(exportAction, MenuBuilder.PRIORITY_HIGH);

        adapter.addSeparator(MenuBuilder.PRIORITY_HIGH);
        adapter.add(optionsAction, MenuBuilder.PRIORITY_HIGH);

        adapter.addSeparator(MenuBuilder.PRIORITY_HIGH);
        adapter.add(graphTab.getMergeExclusiveRootsAction(), MenuBuilder.PRIORITY_HIGH);
        adapter.add(graphTab.getMergeInclusiveRootsAction(), MenuBuilder.PRIORITY_HIGH);

        adapter.addSeparator(MenuBuilder.PRIORITY_HIGH);
        adapter.add(graphPanel.getPathNavigation().getBackAction(), MenuBuilder.PRIORITY_HIGH);
        adapter.add(graphPanel.getPathNavigation().getForwardAction(), MenuBuilder.PRIORITY_HIGH);
        adapter.add(centerAction, MenuBuilder.PRIORITY_HIGH);

        adapter.addSeparator(MenuBuilder.PRIORITY_HIGH);
        // JMenu.add(Action) builds items that follow each action's name and enabled state, so
        // these menu items stay in step with the same action objects on the toolbar.
        JMenu zoomMenu = new IconMenu(Strings.getString("zoom.menu"));
        zoomMenu.setIcon(Icons.ZOOM);
        zoomMenu.add(zoomInAction);
        zoomMenu.add(zoomOutAction);
        zoomMenu.add(actualSizeAction);
        zoomMenu.add(zoomToFitAction);
        adapter.add(zoomMenu, MenuBuilder.PRIORITY_HIGH);

        LayoutSupport.addLayoutMenu(adapter, layoutGroup); // layout menu

        adapter.add(graphTab.getClearAllAction(), MenuBuilder.PRIORITY_HIGH);
        adapter.addSeparator(MenuBuilder.PRIORITY_HIGH);
        adapter.addSeparator(MenuBuilder.PRIORITY_BOTTOM);
        // The frame is cast to MainFrame to reach its find action; a separator at bottom priority
        // sits just before it.
        adapter.add(((MainFrame) getFrame()).getFindAction(), MenuBuilder.PRIORITY_BOTTOM);
    }

    @Override
    protected void createComponents() {
        // The tab is built before the panel. The actions are bound to the new panel, and only then
        // does the base class create its own components.
        graphTab = new GraphTab(context, this);
        graphPanel = new ReferenceGraphView(this);
        initActions();
        super.createComponents();
    }

    @Override
    public NavigationHistory getNavigationHistory(MouseEvent event) {
        // The mouse event is ignored; back/forward history always comes from the panel's path
        // navigation.
        return graphPanel.getPathNavigation();
    }

    @Override
    protected void buildUi() {
        super.buildUi();
        JPanel thisPanel = getContentPanel();
        thisPanel.setBackground(ComponentBinder.getPanelBackground());

        // Toolbar and panel are added under the BorderLayout names West and Center, and
        // updateLayout runs only once both are in place.
        thisPanel.add(createToolbar(), "West");
        thisPanel.add(graphPanel, "Center");
        updateLayout();
    }

    private JComponent createToolbar() {
        // A single column with wrap puts each component on its own row, giving a vertical strip.
        // Rows have no gap between them, and the right inset of 3 keeps the buttons off the graph.
        JPanel toolBar = new JPanel(new MigLayout("insets 0 0 0 3, wrap", "[]", "[]0"));
        toolBar.setBackground(ComponentBinder.getPanelBackground());

        toolBar.add(ToolbarButtons.create((AbstractButton) layoutAction.createButton(false)));
        toolBar.add(ToolbarButtons.create((AbstractButton) fitAction.createButton(false)));
        toolBar.add(ToolbarButtons.create((AbstractButton) refreshAction.createButton(false)));
        toolBar.add(ToolbarButtons.create((AbstractButton) historyAction.createButton(false)));
        toolBar.add(ToolbarButtons.create((AbstractButton) exportAction.createButton(false)));
        toolBar.add(createSeparator());
        toolBar.add(ToolbarButtons.create((AbstractButton) zoomInAction.createButton(false)));
        toolBar.add(ToolbarButtons.create((AbstractButton) zoomOutAction.createButton(false)));
        toolBar.add(ToolbarButtons.create((AbstractButton) actualSizeAction.createButton(false)));
        toolBar.add(ToolbarButtons.create((AbstractButton) zoomToFitAction.createButton(false)));
        toolBar.add(createSeparator());
        toolBar.add(ToolbarButtons.create((AbstractButton) graphPanel.getPathNavigation().getBackAction().createButton(false)));
        toolBar.add(ToolbarButtons.create((AbstractButton) graphPanel.getPathNavigation().getForwardAction().createButton(false)));
        toolBar.add(ToolbarButtons.create((AbstractButton) centerAction.createButton(false)));
        toolBar.add(createSeparator());

        // The layout button is a toggle taken from the drop-down rather than an action button, so
        // its icon and tooltip are set here by hand.
        JToggleButton toggleButton = layoutButton.createToggleButton(false); // layout
        toggleButton.setIcon(LayoutSupport.LAYOUT_ICON);
        toggleButton.setToolTipText(FrontendMessages.getMessage("select.layout.for.reference.graph.description"));

        toolBar.add(ToolbarButtons.create(toggleButton));
        return toolBar;
    }

    private Component createSeparator() {
        // A 6-pixel vertical strut serves as the gap between button groups in the vertical
        // toolbar.
        return Box.createVerticalStrut(6);
    }

    @Override
    public void changeLayout(LayoutAction action) {
        graphPanel.getInteractionHandler().applyLayout(action);
        markLayoutSelected(action);
        // repaint right away before the new layout is applied
        JComponent graphPane = (JComponent) ((MainFrame) getController().getFrame()).getContentComponent();
        graphPane.paintImmediately(0, 0, graphPane.getWidth(), graphPane.getHeight());
        graphPanel.setLayoutType(action.getLayoutType());
    }

    public BaseAction getOptionsAction() {
        return optionsAction;
    }

    @Override
    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        super.setEventDispatcher(eventDispatcher);
        graphTab.sessionChanged();
    }

    public void setSelectionMode(boolean selected) {
        // Turning selection mode off clears the tab's selection before the panel leaves the mode;
        // turning it on keeps any existing selection.
        if (!selected) {
            graphTab.clearSelection();
        }
        graphPanel.setSelectionMode(selected);
    }

    public int getSelfTimeLimit() {
        // The value is kept in the session-wide graph settings, not per view, so it is shared by
        // everything that reads those settings.
        return graphTab.getSettings().getSelfTimeLimit();
    }

    public void setSelfTimeLimit(int selfTimeLimit) {
        // The new limit is stored in the shared graph settings and then a settings change is
        // reported to SessionManager. GraphTab's setSelfTimeLimit also lands here.
        graphTab.getSettings().setSelfTimeLimit(selfTimeLimit);
        SessionManager.getInstance().settingsChanged();
    }

    /**
     * Finds the radio item whose action is the given one, compared by identity, and selects its
     * model; ButtonGroup then clears the other items. If no item carries that action, the
     * selection is left unchanged. Any of the four layouts may be passed, not only the tree
     * layout.
     */
    private void markLayoutSelected(LayoutAction treeLayoutAction) {
        Enumeration enumeration = layoutGroup.getElements();
        while (enumeration.hasMoreElements()) {
            JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem) enumeration.nextElement();
            if (treeLayoutAction == menuItem.getAction()) {
                layoutGroup.setSelected(menuItem.getModel(), true);
                break;
            }
        }
    }

    public HeapWalkerView getController() {
        // Resolved from the context's owner on every call rather than cached.
        return context.getOwner().getView();
    }

    public ViewContext getContext() {
        return context;
    }

    @Override
    public ClassDesc getClassDesc() {
        return graphPanel.getClassDesc2();
    }

    public MenuState createMenuState() {
        // Each call returns a fresh MenuState filled only by the tab; this view adds no state of
        // its own.
        MenuState state = new MenuState();
        graphTab.fillMenuState(state);

        return state;
    }

    public void selectNodes(List<HeapItemDump> selectedItems) {
        // prepareUpdate runs before the panel's content changes, and fromSelection is set before
        // showItems. The context is refreshed last, so it sees both the flag and the new items.
        graphPanel.prepareUpdate();
        fromSelection = true;
        graphPanel.showItems(selectedItems);
        context.refresh();
    }

    public void resetSelection() {
        // Follows the same prepare, change, refresh order as selectNodes, but sets fromSelection
        // to false and returns the panel to its unselected content with reset.
        graphPanel.prepareUpdate();
        fromSelection = false;
        graphPanel.reset();
        context.refresh();
    }

    public boolean isFromSelection() {
        return fromSelection;
    }

    public void onPathResult(OperationResult deferredOperationResult) {
        graphPanel.onPathResult(deferredOperationResult);
    }

    public Action getRemoveAction() {
        return graphTab.getRemoveAction();
    }

    @Override
    public void clearGraph() {
        // Only the panel is cleared; the tab's data and fromSelection are left as they are.
        graphPanel.clear();
    }
}
