/*
 * Hosts a graph view as a detail tab and delegates almost everything to it: the content panel,
 * popup menu, primary action, both toolbar models, export source, snapshot settings, active and
 * visible state, tooltips and the selected node. The graph view is only created in initComponents,
 * so every delegating method needs that initialization to have happened first. Refreshing goes
 * through the context's refresh action rather than through the view itself.
 */
package com.zendeno.frontend.panels;

import com.welneria.framework.gui.ContextPopupMenu;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.tooltip.TooltipContent;
import com.zendeno.core.source.model.SelectedNode;
import com.zendeno.frontend.common.navigation.ViewSections.Section;
import com.zendeno.frontend.heapwalker.selection.SelectionState;
import com.zendeno.frontend.heapwalker.selection.base.SelectionContext;
import com.zendeno.frontend.heapwalker.selection.base.actions.SelectionAction;
import com.zendeno.frontend.heapwalker.selection.panels.gcroots.graphview.GraphTooltip;
import com.zendeno.frontend.heapwalker.selection.panels.gcroots.graphview.GraphView;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.model.SettingChange;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

public class GraphTab extends DetailTab {

    public static final String GRAPH_KEY = "graph";

    private GraphView graphView;

    public GraphTab(SelectionContext context) {
        super(context, true);
    }

    @Override
    public void showView() {
        getContext().showSection(Section.GRAPH);
    }

    @Override
    public void setSnapshot(SettingChange setting) {
        graphView.setSnapshot(setting);
    }

    @Override
    protected SelectionAction getActions() {
        return getContext().getRefreshAction();
    }

    /**
     * Fires only while the tab is on screen; the synthetic event has this tab as source, id 0 and
     * command "refresh", and goes to the context's refresh action.
     */
    public void refresh() {
        if (isShowing()) {
            getActions().actionPerformed(new ActionEvent(this, 0, "refresh"));
        }
    }

    public GraphView getGraphView() {
        return graphView;
    }

    @Override
    protected ContextPopupMenu createPopupMenu() {
        return graphView.buildPopupMenu();
    }

    @Override
    protected boolean supportsFilter() {
        return false;
    }

    @Override
    public TooltipContent getTooltip(MouseEvent event) {
        // The graph's own tooltip wins whenever the mouse is over its tooltip provider; anywhere
        // else the superclass decides.
        GraphTooltip tooltipProvider = graphView.getTooltipProvider();
        if (EdtRunner.isMouseOver(event, tooltipProvider)) {
            return tooltipProvider.getTooltip();
        }
        return super.getTooltip(event);
    }

    @Override
    protected void initComponents() {
        // Created before super.initComponents() so that any create hook the superclass calls
        // during initialization already sees a non-null view.
        graphView = new GraphView(this, getHeapWalkerView());
        super.initComponents();
        // The graph takes the place of the table, so the inherited table pane is hidden.
        getTablePane().setVisible(false);
    }

    @Override
    protected JPanel createContentPanel() {
        return graphView;
    }

    @Override
    protected Action createPrimaryAction() {
        return graphView.getPrimaryAction();
    }

    @Override
    protected MenuBuilder createSummaryModel() {
        return graphView.getPrimaryToolbar();
    }

    @Override
    protected MenuBuilder createDetailModel() {
        return graphView.getSecondaryToolbar();
    }

    @Override
    public ExportableView createDataSource() {
        return graphView;
    }

    @Override
    public void setActive(boolean active) {
        graphView.setActive(active);
    }

    @Override
    public void setVisibleState(boolean visible) {
        super.setVisibleState(visible);
        graphView.setVisibleState(visible);
    }

    @Override
    public void restoreState(SelectionState state) {
        super.restoreState(state);
        // The graph view is told it was activated only after the inherited state has been
        // restored.
        graphView.onActivated();
    }

    public void setSelectedNode(SelectedNode node) {
        graphView.setSelectedNode(node);
    }

    @Override
    protected void addButtons(Box box) {
        super.addButtons(box);
        // The export button and the graph's filter component follow the inherited buttons, in that
        // order.
        box.add(new JButton(graphView.getExportAction()));
        box.add(graphView.getFilterPanel().getComponent());
    }
}
