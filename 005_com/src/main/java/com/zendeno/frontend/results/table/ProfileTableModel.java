/*
 * Base model for comparison result tables. It builds a name column, a sortable value column and an
 * optional percentage column, and on each row fetch it filters the rows and computes what those
 * columns need. getRowsSource drops rows rejected by the view's ComparisonFrame filter and, unless
 * zero values are shown, rows whose primary delta is zero. It then scales the value column's bar
 * renderer to the range of the remaining rows and sets both footers to summed totals.
 * applySettings copies the display type, the zero-value flag and the scale from the view settings
 * into this model and its renderers.
 */
package com.zendeno.frontend.results.table;

import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.results.table.column.PercentageColumn;
import com.zendeno.frontend.results.table.column.StyledStringColumn;
import com.zendeno.frontend.results.table.column.ValueColumn;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.d.display.StatisticsUnit;
import com.zendeno.view.settings.DifferenceDisplaySettings;
import com.zendeno.view.settings.ScaleProvider;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.views.options.DifferenceDisplayType;
import com.zendeno.display.units.ScaleOption;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;

public abstract class ProfileTableModel extends SortableTableModel2<DiffView> {

    /**
     * Cached from the view settings by applySettings; both decide which rows getRowsSource keeps
     * and how it measures them.
     */
    private DifferenceDisplayType valueType;
    private boolean showZero;

    public ProfileTableModel(ResultsTableView view) {
        super(view);

        // applySettings looks up the ValueColumn, so that column must already be findable at this
        // point in construction.
        applySettings();
    }

    public ResultsTableView getResultsView() {
        // Uses super.getView because getView is overridden to return this method's result.
        return (ResultsTableView) super.getView();
    }

    @Override
    protected void createColumns(List<ColumnBase<DiffView>> columns) {
        super.createColumns(columns);

        // The name column is the only column marked filterable and searchable; the value column is
        // the only sortable one.
        columns.add(
                new StyledStringColumn(getNameLabel(), this)
                        .setFilterable(true)
                        .setSearchable(true));

        columns.add(
                new ValueColumn(getValueLabel(), this)
                        .setSortable(true).setFooter(getValueFooter()));

        if (hasPercentColumn()) {
            columns.add(
                    new PercentageColumn(getPercentLabel(), this)
                            .setFooter(getPercentFooter()));
        }
    }

    protected boolean hasPercentColumn() {
        return true;
    }

    public TableColumn getValueTableColumn() {
        return getTableColumn(valueColumn());
    }

    public abstract Delta getPrimaryDelta(DiffView row);

    public abstract Delta getSecondaryDelta(DiffView row);

    protected abstract StatisticsUnit getValueUnit();

    protected abstract StatisticsUnit getPercentUnit();

    protected abstract String getNameLabel();

    protected abstract String getValueLabel();

    protected abstract String getPercentLabel();

    protected String getValueFooter() {
        return null;
    }

    protected String getPercentFooter() {
        return null;
    }

    @Override
    public List<? extends DiffView> getRowsSource() {
        List<DiffView> filteredRows = new ArrayList<>();
        // All extremes start at 0, so the bar range always includes zero: display values 30 and 10
        // give min 0 and max 30.
        long maxValue = 0;
        long minValue = 0;
        long maxDiff = 0;
        long minDiff = 0;
        long sumBase = 0;
        long sumDiff = 0;
        long sumPercBase = 0;
        long sumPercDiff = 0;

        for (DiffView row : getAllRows()) {
            if (!isVisibleRow(row)) {
                continue;
            }

            Delta primDelta = getPrimaryDelta(row);
            long diff = primDelta.getDelta();
            // Rows with a zero primary difference are dropped unless zero values are shown, and
            // dropped rows count toward no total or range.
            if (diff == 0 && !showZero) {
                continue;
            }
            filteredRows.add(row);

            long displayValue;
            switch (valueType) {
                case PERCENTAGES:
                    float ratio = primDelta.getRatio();
                    // An infinite ratio is shown as 0 so it cannot stretch the bar range.
                    // Otherwise the ratio becomes a whole percentage truncated toward zero, so
                    // 0.256 becomes 25; a NaN ratio also casts to 0.
                    if (Float.isInfinite(ratio)) {
                        displayValue = 0;
                    } else {
                        displayValue = (long) (100 * ratio);
                    }
                    break;
                case VALUES:
                    displayValue = diff;
                    break;
                default:
                    throw new AssertionError(valueType);
            }

            // The display range scales bar lengths, while the raw difference range only sizes the
            // text the renderer reserves room for.
            maxValue = Math.max(maxValue, displayValue);
            minValue = Math.min(minValue, displayValue);
            maxDiff = Math.max(maxDiff, diff);
            minDiff = Math.min(minDiff, diff);

            sumBase += primDelta.getBase();
            sumDiff += primDelta.getDelta();

            // Secondary deltas are summed even when no percentage column exists, in which case the
            // sum goes unused.
            Delta percDelta = getSecondaryDelta(row);
            sumPercBase += percDelta.getBase();
            sumPercDiff += percDelta.getDelta();
        }

        // Scale the bar column correctly
        BarCellRenderer valueRenderer = valueRenderer();
        // The renderer needs the unit and range before rows are painted, so both are reset on
        // every fetch.
        valueRenderer.setFrame(getValueUnit());
        valueRenderer.setRange(minValue, maxValue, minDiff, maxDiff);

        BarCellRenderer percentageRenderer = percentRenderer();
        if (percentageRenderer != null) {
            percentageRenderer.setFrame(getPercentUnit());
        }

        // Set up the footer
        valueColumn().setTotal(new Delta(sumBase, sumBase + sumDiff));

        PercentageColumn percColumn = percentageColumn();
        if (percColumn != null) {
            percColumn.setTotal(new Delta(sumPercBase, sumPercBase + sumPercDiff));
        }

        return filteredRows;
    }

    protected boolean isVisibleRow(DiffView row) {
        // Casts the view's data filter to ComparisonFrame, so any other filter type fails with
        // ClassCastException.
        return ((ComparisonFrame) getResultsView().getDataFilter()).isAllowed(row.getKey());
    }

    public void applySettings() {
        // The settings must implement both DifferenceDisplaySettings and ScaleProvider, since they
        // are cast to each below.
        ViewSettings setup = getResultsView().getSettings();

        DifferenceDisplaySettings diffSetup = (DifferenceDisplaySettings) setup;
        valueType = diffSetup.getDifferenceDisplayType();
        showZero = diffSetup.isShowZeroValues();

        BarCellRenderer valueRenderer = valueRenderer();
        valueRenderer.setValueType(valueType);
        ScaleOption scale = ((ScaleProvider) setup).getScale();
        valueRenderer.setValueFormat(scale);

        // The percentage renderer only receives the scale; its value type is left unchanged.
        BarCellRenderer percRenderer = percentRenderer();
        if (percRenderer != null) {
            percRenderer.setValueFormat(scale);
        }
    }

    private BarCellRenderer valueRenderer() {
        return valueColumn().getBarRenderer();
    }

    private ValueColumn valueColumn() {
        return getColumnOfType(ValueColumn.class);
    }

    private BarCellRenderer percentRenderer() {
        PercentageColumn column = percentageColumn();
        if (column != null) {
            return column.getBarRenderer();
        }
        return null;
    }

    private PercentageColumn percentageColumn() {
        return getColumnOfType(PercentageColumn.class);
    }

    public boolean isExporting() {
        return getResultsView().isExporting();
    }

    @Override
    public void onTableShown() {
        // Refreshes the header names from the label methods each time the table is shown.
        valueColumn().setName(getValueLabel());

        PercentageColumn percColumn = percentageColumn();
        if (percColumn != null) {
            percColumn.setName(getPercentLabel());
        }
    }

    public String translateKey(String key) {
        return null;
    }

    protected boolean isComparisonReadOnly() {
        return getResultsView().getModel().isComparisonReadOnly();
    }

    @Override
    public NestedTableHost getView() {
        return getResultsView();
    }
}
