/*
 * A graph view that wraps a GraphPanel and hands content, toolbars, popup menu, default action,
 * export, settings changes, data changes, refreshes and background results to it. graphView is
 * created at the start of initButtons, before the base initialisation, and every delegating method
 * depends on it existing. The use button is hidden because the graph panel supplies its own
 * actions.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.undo2.UndoRedoControls;
import com.zendeno.core.snapshot.BooleanListResult;
import com.zendeno.frontend.settings3.HeapWalkerSettingsPanel;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.k.c.b.views.ViewAction;
import com.zendeno.frontend.heapwalker.view.tabs.graph.panel.GraphComponent;
import com.zendeno.frontend.heapwalker.view.tabs.graph.panel.GraphPanel;
import com.zendeno.settings.SettingsChangeEvent;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

public class GraphView extends HeapWalkerGraphView {
    public static final String GRAPH_COMPONENT_NAME = "graph";

    private GraphPanel graphView;

    public GraphView(ProfileView profileView) {
        super(profileView, true);
    }

    public void showSettingsTab() {
        getProfileView().showSettings(HeapWalkerSettingsPanel.SettingsTab.GRAPH);
    }

    public void onEvent(SettingsChangeEvent settingsChangeEvent) {
        graphView.onSettingsChanged(settingsChangeEvent);
    }

    protected ViewAction getViewAction() {
        return getProfileView().getGraphViewAction();
    }

    /**
     * Fires the graph view action with a "refresh" command, but only while this view is showing.
     */
    public void getDisplayName() {
        if (isShowing()) {
            getViewAction().actionPerformed(new ActionEvent(this, 0, "refresh"));
        }
    }

    public GraphPanel createButtonPanel() {
        return graphView;
    }

    protected DefaultPopupMenu createMenuModel() {
        return graphView.createPopupMenu();
    }

    protected boolean shouldClearSelection() {
        return false;
    }

    /**
     * Events inside the graph component get that component's own undo and redo controls; all other
     * events fall back to the base controls.
     */
    public UndoRedoControls getUndoRedoControls(MouseEvent event) {
        UndoRedoControls h = null;
        GraphComponent graphComponent = graphView.getGraphComponent();
        if (SwingUtils.isEventWithin(event, graphComponent)) {
            h = graphComponent.getUndoRedoControls();
        } else {
            h = super.getUndoRedoControls(event);
        }
        return h;
    }

    /**
     * The panel is built before super.initButtons, because the base setup and addButtons reach the
     * panel's toolbars and actions through this view.
     */
    protected void initButtons() {
        graphView = new GraphPanel(this, getSection());
        super.initButtons();
        getUseButton().setVisible(false);
    }

    protected JPanel createContentPanel() {
        return graphView;
    }

    protected Action getDefaultAction() {
        return graphView.getDefaultAction();
    }

    protected MenuBuilder getPrimaryBar() {
        return graphView.getPrimaryToolbar();
    }

    protected MenuBuilder getSecondaryBar() {
        return graphView.getSecondaryToolbar();
    }

    public BasePanel getExportPanel() {
        return graphView;
    }

    /**
     * The enabled state goes only to the panel; the base implementation is not called.
     */
    public void updateEnabled(boolean flag) {
        graphView.updateEnabled(flag);
    }

    public void onDataChanged(boolean flag) {
        super.onDataChanged(flag);
        graphView.onDataChanged(flag);
    }

    public void onRefresh(StepMarker stepMarker) {
        super.onRefresh(stepMarker);
        graphView.refresh();
    }

    public void onResult(BooleanListResult backgroundResult) {
        graphView.showResult(backgroundResult);
    }

    protected void addButtons(Box box) {
        super.addButtons(box);
        box.add(new JButton(graphView.getPrimaryAction()));
        box.add(graphView.getSecondaryAction().createToolbarButton());
    }
}
