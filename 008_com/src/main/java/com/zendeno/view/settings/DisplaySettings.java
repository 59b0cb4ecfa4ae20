/*
 * Heap walker settings stored under heapWalkerBiggestObjectsView that add a retained-size bar flag
 * and a percentage base. The two values are handled by the saveExtraSettings and loadExtraSettings
 * hooks, which HeapViewSettings calls inside its child element after its own keys.
 */
package com.zendeno.view.settings;

import com.zendeno.chart.options.HeapSummaryMode;

import org.jdom.Element;

public class DisplaySettings extends HeapViewSettings {

    private static final String ELEMENT_NAME = "heapWalkerBiggestObjectsView";

    private static final String SHOW_RETAINED_SIZE_BAR_KEY = "showRetainedSizeBar";

    private static final String PERCENTAGE_BASE_KEY = "percentageBase";

    private boolean showRetainedSizeBar = true;

    private HeapSummaryMode percentageBase = HeapSummaryMode.TOP_LEVEL_OBJECT;

    /**
     * HeapViewSettings uses this name to create and look up the child element.
     */
    public DisplaySettings() {
        super(ELEMENT_NAME);
    }

    public boolean isShowRetainedSizeBar() {
        return showRetainedSizeBar;
    }

    public void setShowRetainedSizeBar(boolean showRetainedSizeBar) {
        this.showRetainedSizeBar = showRetainedSizeBar;
    }

    public HeapSummaryMode getPercentageBase() {
        return percentageBase;
    }

    public void setPercentageBase(HeapSummaryMode percentageBase) {
        this.percentageBase = percentageBase;
    }

    @Override
    protected void saveExtraSettings(Element element) {
        writeBoolean(element, SHOW_RETAINED_SIZE_BAR_KEY, showRetainedSizeBar);
        writeEnum(element, PERCENTAGE_BASE_KEY, percentageBase);
    }

    @Override
    protected void loadExtraSettings(Element element) {
        // Each read passes the current value as its third argument, so a fresh object supplies its
        // field defaults.
        showRetainedSizeBar = readBoolean(element, SHOW_RETAINED_SIZE_BAR_KEY, showRetainedSizeBar);
        percentageBase = readEnum(element, PERCENTAGE_BASE_KEY, percentageBase);
    }
}
