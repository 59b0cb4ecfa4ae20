/*
 * Holds two time scales, one for blocking and one for waiting, both AUTOMATIC by default, and
 * stores them under the name monitorStatistics. Its unwrapRoot and readSettings handle only these
 * two values and make no call to the superclass.
 */
package com.zendeno.view.settings;

import com.zendeno.display.units.TimeScale;

import org.jdom2.Element;

public class MonitorStatisticsSettings extends ViewSettings {
    private static final String KEY = "monitorStatistics";
    private static final String BLOCKING_SCALE_KEY = "blockingScale";
    private static final String WAITING_SCALE_KEY = "waitingScale";
    private static final TimeScale DEFAULT_BLOCKING_SCALE;
    private static final TimeScale DEFAULT_WAITING_SCALE;
    private TimeScale blockingScale;
    private TimeScale waitingScale;

    public MonitorStatisticsSettings() {
        this.blockingScale = DEFAULT_BLOCKING_SCALE;
        this.waitingScale = DEFAULT_WAITING_SCALE;
    }

    public TimeScale getBlockingScale() {
        return this.blockingScale;
    }

    public void setBlockingScale(TimeScale blockingScale) {
        this.blockingScale = blockingScale;
    }

    public TimeScale getWaitingScale() {
        return this.waitingScale;
    }

    public void setWaitingScale(TimeScale waitingScale) {
        this.waitingScale = waitingScale;
    }

    @Override
    protected String getName() {
        return "monitorStatistics";
    }

    @Override
    protected void unwrapRoot(Element e) {
        // Each scale goes to the writer with its AUTOMATIC default as the reference. These keys
        // must equal the ones in readSettings.
        this.writeEnumIfChanged(e, "blockingScale", this.blockingScale, DEFAULT_BLOCKING_SCALE);
        this.writeEnumIfChanged(e, "waitingScale", this.waitingScale, DEFAULT_WAITING_SCALE);
    }

    @Override
    protected void readSettings(Element e) {
        // readEnum returns Enum, hence the cast. The current value is the fallback when the key is
        // absent.
        this.blockingScale = (TimeScale)this.readEnum(e, "blockingScale", this.blockingScale);
        this.waitingScale = (TimeScale)this.readEnum(e, "waitingScale", this.waitingScale);
    }

    static {
        // The static block runs when the class is initialized, before any constructor reads these
        // defaults.
        DEFAULT_BLOCKING_SCALE = TimeScale.AUTOMATIC;
        DEFAULT_WAITING_SCALE = TimeScale.AUTOMATIC;
    }
}
