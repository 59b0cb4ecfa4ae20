/*
 * Table model for timing rows with a filterable label column, a sortable difference column and,
 * unless getCutoffRowCountLabel returns false, a base column. The constructor calls initColumns,
 * which copies display type, zero handling and scale rules from the owner panel's options into the
 * column renderers. Each getRowList pass filters the source rows and tracks display and total
 * extremes plus sums. It then sets renderer ranges and column totals before returning the kept
 * rows, so the renderers are configured for the rows they will draw.
 */
package com.zendeno.frontend.timing;

import com.zendeno.config.view.DisplayOptions;
import com.zendeno.config.view.ScaledOptions;
import com.zendeno.config.view.ValueOptions;
import com.zendeno.config.option.DifferenceDisplayType;
import com.zendeno.config.option.ScaleRules;
import com.zendeno.frontend.comparison.CommandFileHandler;
import com.zendeno.frontend.comparison.view.result.ColumnValue;
import com.zendeno.frontend.timing.column.PercentageColumn;
import com.zendeno.frontend.timing.column.StyledLabelColumn;
import com.zendeno.frontend.timing.column.ValueColumn;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.result.table.ResultTableModel;
import com.zendeno.frontend.result.table.ResultView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;

abstract public class TimingModel extends ResultTableModel<TimingRow> {
    /**
     * Set in initColumns; getRowList throws for any mode other than VALUES or PERCENTAGES.
     */
    private DifferenceDisplayType valueMode;
    private boolean includeZero;

    public TimingModel(TimingTablePanel trc) {
        super(trc);

        initColumns();
    }

    public TimingTablePanel getRowCountLabel() {
        return (TimingTablePanel) super.getOwner();
    }

    @Override
    protected void buildColumns(List<Column<TimingRow>> target) {
        super.buildColumns(target);

        target.add(new StyledLabelColumn(getPrimaryLabel(), this)
            .setFilterable(true).setSearchable(true)
        );

        target.add(new ValueColumn(getDifferenceLabel(), this)
            .setSortable(true).setTooltip(getDifferenceTooltip())
        );

        if (this.getCutoffRowCountLabel()) {
            target.add(new PercentageColumn(getBaseLabel(), this).setTooltip(getBaseSubLabel()));
        }
    }

    /**
     * Default true; returning false leaves no base column, which is why the base lookups below may
     * yield null.
     */
    protected boolean getCutoffRowCountLabel() {
        return true;
    }

    /**
     * The table column of the difference column, which ColumnState uses to size its bars.
     */
    public TableColumn hasTotals() {
        return this.getTableColumn(this.getDifferenceColumnModel());
    }

    abstract public ColumnValue getPrimaryValue(TimingRow row);

    abstract public ColumnValue getBaseValue(TimingRow row);

    abstract protected StatisticsUnit clearQuickSearch();

    abstract protected StatisticsUnit getPercentFormat();

    abstract protected String getPrimaryLabel();

    abstract protected String getDifferenceLabel();

    abstract protected String getBaseLabel();

    protected String getDifferenceTooltip() {
        return null;
    }

    protected String getBaseSubLabel() {
        return null;
    }

    @Override
    public List<? extends TimingRow> getRowList() {
        // Extremes start at 0, so the range always includes zero, e.g. values 30 and 80 give min 0
        // and max 80 and the axis sits at the left end.
        long maxDisplay = 0;
        long minDisplay = 0;
        long maxTotal = 0;
        long minTotal = 0;

        List<TimingRow> filtered = new ArrayList<>();
        long differenceTotal = 0;
        long differenceGlobal = 0;
        long baseTotal = 0;
        long baseGlobal = 0;

        for (TimingRow row : this.getSourceRows()) {
            if (!isRowVisible(row)) continue;

            ColumnValue value = getPrimaryValue(row);
            long absoluteTotal = value.getTotal();

            // Rows with a zero total are dropped unless includeZero is set; rows hidden by the
            // command handler never reach this check.
            if (absoluteTotal == 0 && !includeZero) {
                continue;
            } else {
                filtered.add(row);
            }

            long displayValue;
            switch (valueMode) {
                case VALUES -> displayValue = absoluteTotal;
                case PERCENTAGES -> {
                    // Percentages become hundredths in a long, e.g. 0.5 becomes 50, and an
                    // infinite percentage counts as 0 so it does not stretch the range.
                    float percentage = value.getPercentage();
                    if (Float.isInfinite(percentage)) {
                        displayValue = 0;
                    } else {
                        displayValue = (long) (percentage * 100);
                    }
                }
                default -> throw new AssertionError(valueMode);
            }

            maxDisplay = Math.max(maxDisplay, displayValue);
            minDisplay = Math.min(minDisplay, displayValue);

            // Raw totals are tracked separately so the label width is measured from totals even in
            // percentage mode.
            maxTotal = Math.max(maxTotal, absoluteTotal);
            minTotal = Math.min(minTotal, absoluteTotal);

            // Summed only over kept rows; each column total is built from the value sum and from
            // the value sum plus the total sum.
            differenceTotal += value.getValue();
            differenceGlobal += value.getTotal();

            ColumnValue base = getBaseValue(row);
            baseTotal += base.getValue();
            baseGlobal += base.getTotal();
        }

        ColumnState diffMR = getDifferenceRenderer();
        // Formats and ranges are reset on each pass to match the current filter; the base renderer
        // only receives its format.
        diffMR.setValueFormat(clearQuickSearch());
        diffMR.setRange(minDisplay, maxDisplay, minTotal, maxTotal);

        ColumnState baseMR = getBaseRenderer();
        if (baseMR != null) {
            baseMR.setValueFormat(getPercentFormat());
        }

        getDifferenceColumnModel().setTotal(new ColumnValue(differenceTotal, differenceTotal + differenceGlobal));

        PercentageColumn baseColumn = getBaseColumnModel();
        if (baseColumn != null) {
            baseColumn.setTotal(new ColumnValue(baseTotal, baseTotal + baseGlobal));
        }

        return filtered;
    }

    protected boolean isRowVisible(TimingRow row) {
        // Visibility is delegated to the command handler by row index; the handler must be a
        // CommandFileHandler.
        return ((CommandFileHandler) getRowCountLabel().getCommandHandler()).isRowIncluded(row.getIndex());
    }

    public void initColumns() {
        // The owner's display options must implement both ValueOptions and ScaledOptions, since
        // both casts below run unconditionally.
        DisplayOptions settings = getRowCountLabel().getDisplayOptions();

        ValueOptions statisticsSettings = (ValueOptions) settings;
        this.valueMode = statisticsSettings.getDisplayType();
        this.includeZero = statisticsSettings.isIncludeZero();

        ColumnState diffMR = getDifferenceRenderer();
        diffMR.setValueMode(valueMode);

        ScaledOptions scaledSettings = (ScaledOptions) settings;
        ScaleRules style = scaledSettings.getScaleRules();
        diffMR.setUnitStyle(style);

        ColumnState baseMR = getBaseRenderer();
        if (baseMR != null) {
            baseMR.setUnitStyle(style);
        }
    }

    private ColumnState getDifferenceRenderer() {
        return getDifferenceColumnModel().getRenderer();
    }

    private ValueColumn getDifferenceColumnModel() {
        return findColumn(ValueColumn.class);
    }

    private ColumnState getBaseRenderer() {
        PercentageColumn baseColumn = getBaseColumnModel();

        if (baseColumn != null) {
            return baseColumn.getRenderer();
        }

        return null;
    }

    private PercentageColumn getBaseColumnModel() {
        return findColumn(PercentageColumn.class);
    }

    /**
     * Decides whether ColumnState uses its fixed bar area; it reads the panel's summary flag.
     */
    public boolean isShowingPercentages() {
        return this.getRowCountLabel().isSummaryShown();
    }

    @Override
    public void onReset() {
        // Re-applies the current labels as column keys, for the base column only when it exists.
        this.getDifferenceColumnModel().setKey(this.getDifferenceLabel());

        PercentageColumn baseColumn = getBaseColumnModel();
        if (baseColumn != null) {
            baseColumn.setKey(this.getBaseLabel());
        }
    }

    /**
     * Returns null by default; TimingTableBase forwards to its panel.
     */
    public String formatLabel(String text) {
        return null;
    }

    protected boolean isAvailable() {
        return this.getRowCountLabel().getController().isActive();
    }

    @Override
    public ResultView getOwner() {
        return this.getRowCountLabel();
    }
}
