/*
 * Keeps the CPU hot spot view's time scale, which starts as TimeUnit.AUTOMATIC. It persists the
 * scale as the "scale" key inside the "cpuHotspots" element through the NodeSettings writeExtra
 * and readExtra hooks.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.TimeUnit;
import com.zendeno.frontend.chart.options.Unit;

import org.jdom.Element;

public class CpuHotSpotsSettings extends NodeSettings {
    private static final String TAG_NAME = "cpuHotspots";
    private static final String SCALE_KEY = "scale";
    private TimeUnit scale = TimeUnit.AUTOMATIC;

    public CpuHotSpotsSettings() {
        super(TAG_NAME);
    }
    
    public TimeUnit getScale() {
        return scale;
    }

    public void setScale(TimeUnit scale) {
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
