/*
 * Table view for one statistics type, titled after that type, that also holds a CalculateAction
 * passed in by its creator. Rows are swapped in on the event thread between two hooks that
 * subclasses may override. Selecting the view refreshes it and fires a "selected" property change.
 * Sort and export column specs start with the statistics name, then the inherited specs, then the
 * type's parameters.
 */
package com.zendeno.frontend.view.profiling.statistics;

import com.welneria.framework.gui.GuiHelper;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.ui.common.display.StatisticsType;
import com.zendeno.frontend.calculate.CalculateAction;
import com.zendeno.frontend.grid.AbstractTableView;
import com.zendeno.frontend.grid.ColumnTableModel;
import com.zendeno.frontend.ui.common.grid.TablePopupMenu;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.shared.views.ViewData;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractStatisticsPanel<T, M extends ColumnTableModel<T>> extends AbstractTableView<FrontendSession, T, M> {

    public static final String SELECTED_PROPERTY = "selected";

    private StatisticsType dataSource;
    private CalculateAction selectionState;

    public AbstractStatisticsPanel(StatisticsType<FrontendSession> dataSource, CalculateAction selectionState) {
        // The session comes from the statistics type, so dataSource must not be null here.
        super(dataSource.getOwnerSession());
        this.dataSource = dataSource;
        this.selectionState = selectionState;
    }

    @Override
    protected String getTitle() {
        return dataSource.getName();
    }

    public void reload() {
        // Only the model rows are cleared; no new data is requested.
        getTableModel().clearRows();
    }

    protected StatisticsType getDataSource() {
        return dataSource;
    }

    @Override
    public void viewSelected() {
        refreshView();
        // Listeners see false change to true after the refresh has run.
        firePropertyChange(SELECTED_PROPERTY, false, true);
    }

    public CalculateAction getSelectionState() {
        return selectionState;
    }

    public void replaceData(List<T> rows) {
        // The work runs on the event thread because it touches Swing components. The selection is
        // cleared before the new rows are set, so no selected index carries over onto different
        // rows.
        GuiHelper.runInEventThread(() -> {
            beforeReplace();
            getMainTable().clearSelection();
            getTableModel().setSourceRows(rows);
            afterReplace();
        });
    }

    @Override
    protected void addSortDescriptors(List<ColumnSpec> specs) {
        // The statistics entry is added first so that it precedes the inherited specs.
        specs.add(new ColumnSpec(CommonViewsMessages.getString("statistics.parameter.label"), "statistics", getName()));
        super.addSortDescriptors(specs);
        if (dataSource != null) {
            specs.addAll(Arrays.asList(dataSource.getParameters()));
        }
    }

    protected void beforeReplace() {
    }

    protected void afterReplace() {
    }

    @Override
    public ViewData getSourceData() {
        return null;
    }

    @Override
    protected TablePopupMenu createPopupMenu() {
        return new StatisticsPopupMenu(this);
    }
}
