/*
 * Heap walker view that hands almost all work to a ReferenceView graph. The graph is the content
 * panel and the export step, and it supplies the menu builder, context menu and back action. It
 * also receives item events, node data and the filter and collapse flags. refreshGraph replays the
 * view's graph action with a synthetic refresh event, but only while the panel is showing.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.session.ItemEvent;
import com.zendeno.core.comm.response.ModelUpdate;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.viewsettings.ViewKind;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.ViewModel;
import com.zendeno.frontend.heapwalker.graph.path.ReferenceView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class GraphView extends HeapWalkerPanel {
    public static final String graphViewName = "graph";
    public static final String graphViewKey = "zendeno.views.heapwalker.graph";

    private ReferenceView graph;

    public GraphView(ViewHost view) {
        super(view, true);
    }

    @Override
    public String getTitle() {
        return graphViewKey;
    }

    @Override
    public void showGeneralSettings() {
        getView().getHeapWalker().getActionModel().showTab(ViewKind.GRAPH);
    }

    @Override
    public void onItemChanged(ItemEvent event) {
        graph.onItemAdded(event);
    }

    @Override
    protected ViewModel createAction() {
        return getView().getGraphAction();
    }

    public void refreshGraph() {
        if (isShowing()) {
            ActionEvent ev = new ActionEvent(this, 0, "refresh");
            createAction().actionPerformed(ev);
        }
    }

    public ReferenceView getGraph() {
        return graph;
    }

    @Override
    protected JPopupMenu createUseMenu() {
        return graph.createContextMenu();
    }

    @Override
    protected void createWidgets() {
        // Built before the base widgets; every factory override in this class dereferences graph,
        // so it has to exist before any of them is called, and the use button is hidden
        // afterwards.
        graph = new ReferenceView(this, getHeapWalkerView());
        super.createWidgets();
        getUseButton().setVisible(false);
    }

    @Override
    protected JPanel createContentPanel() {
        return graph;
    }

    @Override
    protected Action createUseAction() {
        return graph.getBackAction();
    }

    @Override
    protected MenuBuilder createDescriptor() {
        return graph.getMenuBuilder();
    }

    @Override
    public ExportView getSelectionStep() {
        return graph;
    }

    @Override
    public void setActionsEnabled(boolean enabled) {
        // Does not call the base; the flag is only forwarded to graph.setCollapsed.
        graph.setCollapsed(enabled);
    }

    @Override
    public void resetWait(boolean enabled) {
        super.resetWait(enabled);
        // After the base reset, the same flag sets the graph's filter mode.
        graph.setFilterMode(enabled);
    }

    @Override
    public void onSelectionChanged(HeapWalkerViewState state) {
        super.onSelectionChanged(state);
        // The graph is refreshed after the base has processed the new state.
        graph.refresh();
    }

    public void showNodeData(ModelUpdate args) {
        graph.setData(args);
    }

    @Override
    protected void addButtons(Box center) {
        super.addButtons(center);
        // The grid-layout and reorder buttons come after the base buttons, each wrapped in a
        // ButtonPanel.
        JButton button = new JButton(graph.getGridLayout());
        center.add(new ButtonPanel(button));
        button = new JButton(graph.getReorderAction());
        center.add(new ButtonPanel(button));
    }
}
