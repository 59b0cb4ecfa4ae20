/*
 * Table panel over a sortable model that receives rows through updateRows on the event thread,
 * resets totals through clearTotals and fires a "selected" property change after every refresh. It
 * is built either from a card panel, which it keeps as provider along with a filter toolbar, or
 * from an AbstractView, in which case both stay null. Its menu model is a HighlightedModel, which
 * shows the filter toolbar's actions.
 */
package com.zendeno.frontend.filter.table;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.AbstractView;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.cardviews.ToolbarCardPanel;
import com.zendeno.frontend.window.common.cardviews.toolbar.ChartToolbar;
import com.zendeno.frontend.table.AbstractTablePanel;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.window.common.table.TableMenuModel;
import com.zendeno.model.view.ViewNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base table panel that fires a "selected" property change after each refresh
 * and may carry a filter toolbar.
 *
 * @param <M> the class for the backing table model.
 */
public abstract class SelectableView<M extends SortableTableModel> extends AbstractTablePanel<MainWindow, M> {
    public static final String SELECTED_PROPERTY = "selected";

    private ToolbarCardPanel provider;

    private ChartToolbar filter;
    /**
     * Defaults to true; while it is true, refresh skips the base class refresh and only refreshes
     * the filter.
     */
    private boolean autoRefresh = true;

    public SelectableView(ToolbarCardPanel<MainWindow> provider, ChartToolbar filter) {
        super(provider.getViewModel());
        this.provider = provider;
        this.filter = filter;
    }

    public SelectableView(AbstractView provider) {
        super(provider);
    }

    @Override
    protected String getProviderName() {
        return provider.getName();
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    @Override
    public void refresh() {
        if (!isAutoRefresh())
            super.refresh();
        refreshFilter();
        // The old and new values differ, so listeners get the event on every refresh.
        firePropertyChange(SELECTED_PROPERTY, false, true);
    }

    public ChartToolbar getFilter() {
        return filter;
    }

    public void clearTotals() {
        getTableModel().clear();
    }

    public void updateRows(ArrayList<?> rows) {
        GuiHelper.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                onBeforeUpdate();
                // The selection is cleared before the new rows are set, and the hooks run around
                // the change, all on the event thread.
                getTable().clearSelection();
                getTableModel().setRows(rows);
                onAfterUpdate();
            }
        });
    }

    @Override
    protected void addInfo(List<SelectableItem> infoList) {
        // A Statistics item comes first, then the base info, then the provider's tabs when there
        // is a provider.
        infoList.add(new SelectableItem("Statistics", getName()));
        super.addInfo(infoList);
        if (provider != null)
            infoList.addAll(Arrays.asList(provider.getTabs()));
    }

    protected void onBeforeUpdate() {
    }

    protected void onAfterUpdate() {
    }

    protected ToolbarCardPanel getProvider() {
        return provider;
    }

    @Override
    public ViewNode getSelectionItem() {
        return null;
    }

    @Override
    protected void onCreated() {
    }

    @Override
    protected TableMenuModel createView() {
        return new HighlightedModel(this);
    }

    protected boolean isAutoRefresh() {
        return autoRefresh;
    }
}
