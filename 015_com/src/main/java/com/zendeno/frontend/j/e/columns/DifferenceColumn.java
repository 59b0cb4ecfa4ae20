/*
 * Table column that shows, for each class row, how its value differs from a reference row, and
 * sorts rows by that difference. The reference row comes from the model's row cache, keyed by the
 * displayed row. Values are taken through the model's size methods and formatted with the sampling
 * settings from the global config. compare ranks rows either by the raw difference or by the
 * difference relative to the reference, in signed or absolute order. valueOrLimit gives rows
 * without a reference an extreme reference value.
 */
package com.zendeno.frontend.j.e.columns;

import com.welneria.framework.gui.NumericFormat;
import com.welneria.framework.gui.format.FormatOptions;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Longs;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.view.SamplingSettings;
import com.zendeno.settings.option.OrderMode;
import com.zendeno.frontend.chart.options.SortBy;
import com.zendeno.settings.option.ViewType;
import com.zendeno.core.model.ClassInstanceInfo;
import com.zendeno.core.model.ProfileItem;
import com.zendeno.frontend.gui.base.ValueFormatter;
import com.zendeno.frontend.gui.base.table.ColumnBase;
import com.zendeno.frontend.gui.base.table.ColumnType;
import com.zendeno.frontend.gui.base.tree.TreeScope;
import com.zendeno.frontend.views.common.table.ModelProvider;
import com.zendeno.frontend.views.common.table.columns.ValueColumnBase;
import com.zendeno.frontend.aggregation.AggregateModel;

import java.util.Map;

public class DifferenceColumn extends ValueColumnBase {

    // Relative change of a value against its reference value
    public static float ratio(long refValue, long value) {
        // Example: ratio(0, 0) is 0, ratio(0, 5) is positive infinity, and ratio(200, 50) is 0.25.
        if (refValue == 0L && value == 0L) {
            return 0f;
        }
        if (refValue == 0L) {
            return Float.POSITIVE_INFINITY;
        }
        return 1.0f * value / refValue;
    }

    public DifferenceColumn(AggregateModel tree) {
        super("Difference", tree);
    }

    /**
     * The base stores the model passed to the constructor; this cast relies on that model being an
     * AggregateModel.
     */
    protected AggregateModel getTree() {
        return (AggregateModel) super.getModel();
    }

    @Override
    protected ModelProvider getModel() {
        return getTree();
    }

    @Override
    public Object getValue(ProfileItem clsi) {
        return formatNode((ClassInstanceInfo) clsi);
    }

    @Override
    public ColumnBase.ColumnScope getScope() {
        return ColumnBase.ColumnScope.DISPLAY;
    }

    @Override
    public Object getTotalValue() {
        return formatDelta(getTree().getTotalCount(), getTree().getTotalSize());
    }

    @Override
    protected FormatOptions createSettings() {
        return new NumericFormat.Options(4, false, true);
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected int getPreferredWidth() {
        return 150;
    }

    private String formatNode(ClassInstanceInfo clsi) {
        // A row missing from the cache gives null, which formatDifference treats as a row without
        // a reference.
        ClassInstanceInfo compareTo = (ClassInstanceInfo) getTree().getRowCache().get(clsi);
        return formatDifference(compareTo, clsi);
    }

    public String formatDifference(ClassInstanceInfo minuend, ClassInstanceInfo subtrahend) {
        // value comes from the displayed row and refValue from the cached reference row.
        long value = getTree().sizeOfItem(subtrahend);
        if (minuend == null) {
            // Without a reference the cell shows n/a when that option is on; otherwise the raw
            // value is formatted against a reference of 0.
            if (isNaShown()) return "n/a";
            StringBuilder sb = new StringBuilder();
            ValueFormatter.appendFormatted(sb, value, 0L, getDisplaySettings().getSortBy(), getTreeScope(), getViewType());
            return sb.toString();
        } else {
            long refValue = getTree().sizeOfItem(minuend);
            return formatDelta(value, refValue);
        }
    }

    private String formatDelta(long value, long refValue) {
        // Example: value 250 against refValue 200 gives a delta of 50, which is formatted together
        // with 200 as its reference.
        long delta = value - refValue;
        StringBuilder sb = new StringBuilder();
        ValueFormatter.appendFormatted(sb, delta, refValue, getDisplaySettings().getSortBy(), getTreeScope(), getViewType());
        return sb.toString();
    }

    private SamplingSettings getDisplaySettings() {
        return ConfigManager.getInstance().getProbeConfig().getSamplingSettings();
    }

    private ViewType getViewType() {
        return getTree().getViewType();
    }

    private TreeScope getTreeScope() {
        return getTree().getTreeScope();
    }

    @Override
    public int compare(ProfileItem item1, ProfileItem item2) {
        AggregateModel tm = getTree();
        Map rowCache = tm.getRowCache();
        ClassInstanceInfo cis1 = (ClassInstanceInfo) rowCache.get(item1);
        ClassInstanceInfo cis2 = (ClassInstanceInfo) rowCache.get(item2);
        long v1 = tm.sizeOfRow(item1);
        long v2 = tm.sizeOfRow(item2);
        // When n/a display is on, rows without a cached reference get the extreme value from
        // valueOrLimit.
        long ref1 = valueOrLimit(tm, cis1);
        long ref2 = valueOrLimit(tm, cis2);
        long d1 = v1 - ref1;
        long d2 = v2 - ref2;

        SamplingSettings settings = getDisplaySettings();
        OrderMode orderMode = settings.getOrderMode();

        int result;
        // Sorting by values compares the raw differences; any other setting compares them relative
        // to the reference, e.g. ref 200 and value 250 give ratio(200, 50) = 0.25. ABSOLUTE order
        // compares magnitudes, so -50 and 50 tie.
        if (settings.getSortBy() == SortBy.VALUES) {
            if (orderMode == OrderMode.ABSOLUTE) {
                result = Longs.compare(Math.abs(d1), Math.abs(d2));
            } else {
                result = Longs.compare(d1, d2);
            }
        } else {
            float r1 = ratio(ref1, d1);
            float r2 = ratio(ref2, d2);
            if (orderMode == OrderMode.ABSOLUTE) {
                result = Floats.compare(Math.abs(r1), Math.abs(r2));
            } else {
                result = Floats.compare(r1, r2);
            }
        }
        return result;
    }

    // Rows without a reference value get an extreme reference depending on the sort direction
    private long valueOrLimit(AggregateModel tm, ClassInstanceInfo cis) {
        if (isNaShown() && cis == null) {
            // Example: in descending order a row value of 100 gets ref Integer.MIN_VALUE, and its
            // difference is 100 + 2147483648 = 2147483748; because the difference is held in a
            // long, the subtraction does not overflow.
            return getTree().isDescendingOrder() ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        } else {
            return tm.sizeOfItem(cis);
        }
    }

    private boolean isNaShown() {
        return getTree().getPanel().getOptions().isShowNa();
    }
}
