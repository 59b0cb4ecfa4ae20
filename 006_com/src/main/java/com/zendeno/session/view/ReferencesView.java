package com.zendeno.session.view;

import com.zendeno.chart.options.HeapSummaryMode;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.SizeMetric;
import com.zendeno.view.settings.PointList;
import com.zendeno.view.settings.SizeScalable;

import org.jdom2.Element;

/**
 * Settings of the reference views of the heap walker.
 */
public class ReferencesView extends ViewBase implements SizeScalable, PointList {
    private static final String UNIT_KEY = "unit";
    private static final String SHOW_OBJECT_IDS_KEY = "showObjectIds";
    private static final String RETAINED_SIZE_BAR_KEY = "retainedSizeBar";
    private static final String PERCENTAGE_BASE_KEY = "percentageBase";
    private static final String HIDE_NESTED_KEY = "hideNested";

    private MemoryUnit unit = MemoryUnit.AUTOMATIC;
    private boolean showObjectIds = false;
    private boolean retainedSizeBar = true;
    private HeapSummaryMode percentageBase = HeapSummaryMode.TOTAL_HEAP;
    private boolean hideNested = false;

    public ReferencesView() {
        super("referencesView");
    }

    public MemoryUnit getUnit() {
        return unit;
    }

    public void setUnit(MemoryUnit unit) {
        this.unit = unit;
    }

    /**
     * The size scale of the reference tables is the unit.
     */
    @Override
    public MemoryUnit getSizeScale() {
        return unit;
    }

    /**
     * Reference tables have no measure setting; size is their primary measure.
     */
    @Override
    public SizeMetric getPrimaryMeasure() {
        return SizeMetric.SIZE;
    }

    public boolean isShowObjectIds() {
        return showObjectIds;
    }

    public void setShowObjectIds(boolean showObjectIds) {
        this.showObjectIds = showObjectIds;
    }

    public boolean isRetainedSizeBar() {
        return retainedSizeBar;
    }

    public void setRetainedSizeBar(boolean retainedSizeBar) {
        this.retainedSizeBar = retainedSizeBar;
    }

    public HeapSummaryMode getPercentageBase() {
        return percentageBase;
    }

    public void setPercentageBase(HeapSummaryMode percentageBase) {
        this.percentageBase = percentageBase;
    }

    public boolean isHideNested() {
        return hideNested;
    }

    public void setHideNested(boolean hideNested) {
        this.hideNested = hideNested;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, UNIT_KEY, unit);
        putAttribute(element, SHOW_OBJECT_IDS_KEY, showObjectIds);
        putAttribute(element, RETAINED_SIZE_BAR_KEY, retainedSizeBar);
        writeEnum(element, PERCENTAGE_BASE_KEY, percentageBase);
        putAttribute(element, HIDE_NESTED_KEY, hideNested);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        unit = (MemoryUnit)readEnum(element, UNIT_KEY, unit);
        showObjectIds = readAttribute(element, SHOW_OBJECT_IDS_KEY, showObjectIds);
        retainedSizeBar = readAttribute(element, RETAINED_SIZE_BAR_KEY, retainedSizeBar);
        percentageBase = (HeapSummaryMode)readEnum(element, PERCENTAGE_BASE_KEY, percentageBase);
        hideNested = readAttribute(element, HIDE_NESTED_KEY, hideNested);
    }
}
