/*
 * Adds a snapshot marker shape, CIRCLE by default, to the chart options and stores it in the
 * chart's element through the extra hooks. Construction turns scale-to-fit on, and the time
 * gridlines are always reported as hidden.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.MarkerShape;

import org.jdom2.Element;

public class SnapshotSymbolSettings extends ChartSettings {

    private static final String SNAPSHOT_SYMBOL_TAG = "snapshotSymbol";
    private MarkerShape snapshotSymbol = MarkerShape.CIRCLE;

    public SnapshotSymbolSettings(String elementName) {
        super(elementName);
        setScaleToFit(true);
    }

    public MarkerShape getSnapshotSymbol() {
        return snapshotSymbol;
    }

    public void setSnapshotSymbol(MarkerShape snapshotSymbol) {
        this.snapshotSymbol = snapshotSymbol;
    }

    @Override
    protected boolean isTimeGridlinesHidden() {
        return true;
    }

    @Override
    protected void writeExtra(Element element) {
        writeValue(element, SNAPSHOT_SYMBOL_TAG, (PersistentEnum) snapshotSymbol);
    }

    @Override
    protected void readExtra(Element element) {
        snapshotSymbol = (MarkerShape) readEnum(element, SNAPSHOT_SYMBOL_TAG, (Enum) snapshotSymbol);
    }
}
