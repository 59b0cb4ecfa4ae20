/*
 * A BaseViewPanel that hosts one AbstractNestedTableView. The view is created in initButtons and
 * placed in the panel that createContentPanel builds. Data changes refresh the view and recompute
 * whether "use" is enabled, and selection markers are saved into and restored from the view. The
 * view's models, tables, toolbar models and renderer cache are exposed to subclasses and the
 * framework. setView needs the content panel to exist.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.views.heapwalker.state.SelectionState;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.d.b.grid.TreeDataModel;
import com.zendeno.frontend.d.b.grid.TreeDataTable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;

public abstract class NestedViewContainer<T, V extends AbstractNestedTableView<T, ? extends SortableTableModel2<T>>> extends BaseViewPanel {

    private V       view;

    private JPanel  panel;

    public NestedViewContainer(ProfileView container) {
        super(container, true);
    }

    protected abstract V createView();

    @Override
    public void onDataChanged(boolean needClasses) {
        super.onDataChanged(needClasses);

        refreshContent();
    }

    public void refreshContent() {
        // Passing null to applySelection after clearing rows asks the subclass whether "use"
        // should be enabled with nothing selected.
        view.refreshView();
        setUseEnabled(getView().applySelection(null));
    }

    @Override
    public void onSelectionChanged(StepMarker marker) {
        super.onSelectionChanged(marker);

        // The marker must be a SelectionState, or the cast throws ClassCastException.
        view.saveSelection((SelectionState) marker);
    }

    @Override
    public void onRefresh(StepMarker marker) {
        super.onRefresh(marker);

        view.restoreSelection((SelectionState) marker);
    }

    protected SortableTableModel2<T> getDataModel() {
        return view.getTableModel();
    }

    protected TreeDataModel getDetailModel() {
        return view.getTreeModel();
    }

    protected JTable getTable() {
        return view.getTable();
    }

    protected TreeDataTable getTableModel() {
        return view.getTable3();
    }

    protected void applyTitle(String title) {
        view.showCard(title);
    }

    public JPanel getPanel() {
        return panel;
    }

    @Override
    protected JPanel createContentPanel() {
        panel = new JPanel(new BorderLayout());
        panel.setBackground(getBackground());

        // The view is added here only if initButtons has already created it; otherwise the panel
        // starts empty.
        if (view != null) {
            panel.add(view, BorderLayout.CENTER);
        }

        return panel;
    }

    @Override
    protected void initButtons() {
        super.initButtons();

        view = createView();

        // The inherited use button is hidden, while setUseEnabled still tracks whether "use" is
        // allowed.
        getUseButton().setVisible(false);
    }

    protected void setView(V view) {
        this.view = view;

        // Removes only the first child that is a BaseTablePanel before adding the new view to the
        // center.
        for (Component comp : panel.getComponents()) {
            if (comp instanceof BaseTablePanel) {
                panel.remove(comp);

                break;
            }
        }

        panel.add(view, BorderLayout.CENTER);

        view.showButtons();

        // revalidate and repaint are needed because the panel's children change after it may
        // already be on screen.
        panel.revalidate();
        panel.repaint();
    }

    @Override
    protected MenuBuilder createPrimaryModel() {
        return view.getTopPanelModel();
    }

    @Override
    protected MenuBuilder createSecondaryModel() {
        return view.getBottomPanelModel();
    }

    @Override
    public BasePanel getOptions() {
        return view;
    }

    protected V getView() {
        return view;
    }

    @Override
    public void onClose() {
        // Clears only the view's renderer cache and does not call the superclass onClose.
        view.clearRendererCache();
    }
}
