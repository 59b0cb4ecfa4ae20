/*
 * Selection panel that shows one NestedTableView from createNestedView in its content panel. It
 * forwards table access, title, menu, export and row-height calls to that view. View state passes
 * through the nested view as a SelectionState. After each reset the nested view is reloaded, and
 * use is enabled according to acceptSelection(null). setNestedView lets a subclass swap in another
 * nested view later.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.heapwalker.views.state.SelectionState;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.ResultTable;
import com.zendeno.frontend.history.table.TableMonitorPanel;
import com.zendeno.frontend.history.table.TreeSpanModel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;

public abstract class NestedViewHost extends AbstractSelectionPanel {
    /**
     * Created in createWidgets. createContentPanel adds it only when it already exists.
     */
    private NestedTableView nestedView;
    private JPanel panel;

    public NestedViewHost(ViewHost host) {
        super(host, true);
    }

    @Override
    public void resetWait(boolean activated) {
        super.resetWait(activated);
        refreshNestedView();
    }

    public void refreshNestedView() {
        nestedView.reload();
        // Asks with null, meaning no selected rows, whether use is available after the reload.
        boolean acceptSelection = getNestedView().acceptSelection(null);
        setUseEnabled(acceptSelection);
    }

    @Override
    public void onInfoChanged(HeapWalkerViewState info) {
        super.onInfoChanged(info);

        nestedView.restoreSelection((SelectionState) info);
    }

    @Override
    public void onSelectionChanged(HeapWalkerViewState info) {
        super.onSelectionChanged(info);

        nestedView.applySelection((SelectionState) info);
    }

    protected MonitorTableModel getDataModel() {
        return nestedView.getDataModel();
    }

    protected TreeSpanModel getRowModel() {
        return nestedView.getModel4();
    }

    protected JTable getTable() {
        return nestedView.getTable();
    }

    protected ResultTable getColumnModel() {
        return nestedView.getTable2();
    }

    protected void setTitle(String caption) {
        nestedView.showCard(caption);
    }

    public JPanel getPanel() {
        return panel;
    }

    @Override
    protected JPanel createContentPanel() {
        panel = new JPanel(new BorderLayout());
        panel.setBackground(getBackground());
        if (nestedView != null) {
            panel.add(nestedView, BorderLayout.CENTER);
        }
        return panel;
    }

    @Override
    protected void createWidgets() {
        super.createWidgets();
        nestedView = createNestedView();
        // The use button is hidden; double click and Enter in the nested view fire the use action
        // instead.
        getUseButton().setVisible(false);
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
    }

    /**
     * Needs panel from createContentPanel. It removes at most one TableMonitorPanel child before
     * adding the new view in the centre.
     */
    protected void setNestedView(NestedTableView nestedTableView) {
        nestedView = nestedTableView;
        for (Component comp : panel.getComponents()) {
            if (comp instanceof TableMonitorPanel) {
                panel.remove(comp);
                break;
            }
        }
        panel.add(nestedTableView, BorderLayout.CENTER);
        nestedTableView.revalidate();
        panel.revalidate();
        panel.repaint();
    }

    protected abstract NestedTableView createNestedView();

    @Override
    protected MenuBuilder createDescriptor() {
        return nestedView.getMenuBuilder();
    }

    @Override
    public ExportView getSelectionStep() {
        return nestedView;
    }

    protected NestedTableView getNestedView() {
        return nestedView;
    }

    @Override
    public void onAttach() {
        nestedView.refreshRowHeights();
    }
}
