/*
 * Stores one time scale for the monitors view, AUTOMATIC by default, under the name monitors.
 * Overrides of its XML hooks are annotated to call them, so subclasses keep the scale.
 */
package com.zendeno.view.settings;

import com.zendeno.display.units.TimeScale;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.jdom2.Element;

public class MonitorsSettings extends ViewSettings {
    private static final String MONITORS_KEY = "monitors";
    private static final String TIME_SCALE_KEY = "timeScale";
    private static final TimeScale DEFAULT_TIME_SCALE;
    private TimeScale timeScale;

    public MonitorsSettings() {
        this.timeScale = DEFAULT_TIME_SCALE;
    }

    public TimeScale getTimeScale() {
        return this.timeScale;
    }

    public void setTimeScale(TimeScale timeScale) {
        this.timeScale = timeScale;
    }

    @Override
    protected String getName() {
        return "monitors";
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void unwrapRoot(Element e) {
        // The scale goes to the writer with DEFAULT_TIME_SCALE as its reference value, under the
        // key readSettings uses.
        this.writeEnumIfChanged(e, "timeScale", this.timeScale, DEFAULT_TIME_SCALE);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void readSettings(Element e) {
        // Passes the current scale as the fallback, so a missing entry keeps AUTOMATIC. The cast
        // is needed because readEnum returns Enum.
        this.timeScale = (TimeScale)this.readEnum(e, "timeScale", this.timeScale);
    }

    static {
        DEFAULT_TIME_SCALE = TimeScale.AUTOMATIC;
    }
}
