/*
 * Heap walker view that hosts a reference graph tab and passes to it the content panel, popup,
 * menus, export source, default fit action, filter events, enabled flag and activation.
 * createControls builds the tab before calling the superclass and then hides the default button.
 * The delegating methods all use the tab, so they depend on createControls having run.
 * restoreState updates the graph after each restore, refreshGraph fires the graph action only
 * while showing, and addGraphObject adds the objects of a graph response.
 */
package com.zendeno.frontend.views4;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.session.snapshot.ObjectGraphResponse;
import com.zendeno.frontend.viewsettings.HeapWalkerSettings;
import com.zendeno.frontend.heapwalker.HeapSelection;
import com.zendeno.frontend.heapwalker.view.main.HeapWalkerView;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.graph.view.ReferenceGraphTab;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.settings.FilterEvent;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class GraphView extends SelectionViewBase {

    public static final String graphName = "graph";

    private ReferenceGraphTab graphPanel;

    public GraphView(HeapWalkerView heapWalkerView) {
        super(heapWalkerView, true);
    }

    @Override
    public void activateSection() {
        getHeapWalkerView().getSessionPanel().getSettingsPanel().showSection(HeapWalkerSettings.Section.GRAPH);
    }

    @Override
    public void onFilterEvent(FilterEvent event) {
        graphPanel.handleFilterEvent(event);
    }

    @Override
    protected ViewAction getViewAction() {
        return getHeapWalkerView().getGraphAction();
    }

    public void refreshGraph() {
        // A view that is not on screen is not refreshed; the refresh goes through the graph view
        // action with a "refresh" command.
        if (isShowing()) {
            getViewAction().actionPerformed(new ActionEvent(this, 0, "refresh"));
        }
    }

    public ReferenceGraphTab getGraphPanel() {
        return graphPanel;
    }

    @Override
    protected JPopupMenu createPopupMenu() {
        return graphPanel.createPopupMenu();
    }

    @Override
    protected boolean hasViewOptions() {
        return false;
    }

    @Override
    protected void createControls() {
        // Created before super.createControls so the tab already exists when the superclass builds
        // the controls.
        graphPanel = new ReferenceGraphTab(this, getContext());
        super.createControls();
        // The button is hidden, but the fit action stays the default action.
        getDefaultButton().setVisible(false);
    }

    @Override
    protected JPanel createContentPanel() {
        return graphPanel;
    }

    @Override
    protected Action getDefaultAction() {
        return graphPanel.getFitAction();
    }

    @Override
    protected MenuBuilder getPrimaryMenu() {
        return graphPanel.getPrimaryMenu();
    }

    @Override
    protected MenuBuilder getSecondaryMenu() {
        return graphPanel.getSecondaryMenu();
    }

    @Override
    public ExportableView getDataSource() {
        return graphPanel;
    }

    @Override
    public void setEnabledState(boolean state) {
        // The superclass is not called, so only the graph's enabled flag changes.
        graphPanel.setGraphEnabled(state);
    }

    @Override
    public void setActiveState(boolean active) {
        super.setActiveState(active);
        graphPanel.setGraphActive(active);
    }

    @Override
    public void restoreState(HeapSelection previousSelection) {
        super.restoreState(previousSelection);
        // The graph is updated after the superclass has restored the previous selection.
        graphPanel.updateGraph();
    }

    public void addGraphObject(ObjectGraphResponse r) {
        graphPanel.addObjects(r);
    }

    @Override
    protected void addControls(Box controlBox) {
        super.addControls(controlBox);
        // The layout button and the scroll pane's toolbar button follow the base controls.
        controlBox.add(new JButton(graphPanel.getLayoutAction()));
        controlBox.add(graphPanel.getScrollPane().createToolbarButton());
    }
}
