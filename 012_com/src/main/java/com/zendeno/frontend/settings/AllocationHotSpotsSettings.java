/*
 * Keeps the allocation hot spot view's size scale, which starts as SizeUnit.AUTOMATIC. It persists
 * the scale under the "scale" key through the NodeSettings writeExtra and readExtra hooks, using
 * the "allocationHotspots" element name.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.SizeUnit;
import com.zendeno.frontend.chart.options.Unit;

import org.jdom.Element;

public class AllocationHotSpotsSettings extends NodeSettings {
    private static final String ELEMENT_NAME = "allocationHotspots";
    private static final String SCALE_KEY = "scale";
    private SizeUnit scale = SizeUnit.AUTOMATIC;

    public AllocationHotSpotsSettings() {
        super(ELEMENT_NAME);
    }

    public SizeUnit getScale() {
        return scale;
    }

    public void setScale(SizeUnit scale) {
        this.scale = scale;
    }

    protected void writeExtra(Element e) {
        writeEnum(e, SCALE_KEY, scale);
    }

    protected void readExtra(Element e) {
        scale = readEnum(e, SCALE_KEY, scale);
    }

    /**
     * Returns the scale typed as the general Unit.
     */
    public Unit getSettings() {
        return getScale();
    }
}
