/*
 * Base for columns that draw one long value per entry as a right-aligned bar cell without a
 * percentage. Subclasses supply getValue and getTimeUnit. compare orders entries by getValue,
 * getCellValue wraps the value in the renderer's stats object, and refresh pushes the current time
 * unit into the renderer.
 */
package com.zendeno.frontend.k.b.e.column;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.google.common.primitives.Longs;
import com.zendeno.core.calltree.snapshot.MethodStatistics.Entry;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.Refreshable;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.frontend.advancedcpu.outlier.OutlierDetectionPanel;
import com.zendeno.display.units.TimeScale;

import javax.swing.SwingConstants;

public abstract class NumericColumnBase extends OutlierColumnBase implements Refreshable {

    /**
     * Assigned only in createRenderer, so toDisplayValue and refresh need that method to have run
     * first.
     */
    private BarCellRenderer renderer;

    protected NumericColumnBase(String shortTitle, OutlierDetectionPanel owner) {
        this(shortTitle, shortTitle, owner);
    }

    protected NumericColumnBase(String shortTitle, String longTitle, OutlierDetectionPanel owner) {
        super(shortTitle, longTitle, owner);
    }

    @Override
    protected SearchCellRenderer createRenderer() {
        renderer = new BarCellRenderer(StatisticsUnit.TIME);
        renderer.setLeftAligned(false);
        renderer.setShowPercent(false);
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        return renderer;
    }

    @Override
    protected int getPreferredAlignment() {
        return 2;
    }

    @Override
    public ColumnType getDataType() {
        return ColumnType.CUSTOM;
    }

    protected abstract long getValue(Entry entry);

    protected abstract TimeScale getTimeUnit();

    /**
     * Sorting compares the raw long values, not the display objects that getCellValue returns.
     */
    @Override
    public int compare(Entry o1, Entry o2) {
        return Longs.compare(getValue(o1), getValue(o2));
    }

    /**
     * Reuses the one BarStats object held by the renderer and overwrites its value, so the
     * returned object changes on the next call and should not be kept.
     */
    private Object toDisplayValue(long value) {
        BarCellRenderer.BarStats bv = renderer.getValues();
        bv.setValue(value);
        return bv;
    }

    @Override
    public final Object getCellValue(Entry e) {
        return toDisplayValue(getValue(e));
    }

    @Override
    protected int getPreferredWidth() {
        return 100;
    }

    /**
     * Reads the unit from getTimeUnit on each call, so a change of scale shows only after the next
     * refresh.
     */
    @Override
    public void refresh() {
        renderer.setFormatter(getTimeUnit());
    }

}
