/*
 * Display settings for a named time view: flags for showing time, inherent time, invocation count
 * and average, plus an optional percentage threshold. It extends ScaledViewSettings and supplies
 * AUTOMATIC as the default scale through createDefaultScale. unwrapRoot and readSettings both call
 * the superclass first, then handle the six fields in the same order with the same key strings.
 */
package com.zendeno.view.settings;

import com.zendeno.display.units.TimeScale;

import org.jdom2.Element;

public class TimeViewSettings extends ScaledViewSettings {
    private static final String SHOW_TIME_KEY = "showTime";
    private static final String SHOW_INHERENT_TIME_KEY = "showInherentTime";
    private static final String SHOW_INVOCATION_COUNT_KEY = "showInvocationCount";
    /**
     * The stored key keeps the "is" prefix while the field does not. Existing data depends on this
     * string, so it must stay equal in both unwrapRoot and readSettings.
     */
    private static final String USE_PERCENTAGE_THRESHOLD_KEY = "isUsePercentageThreshold";
    private static final String PERCENTAGE_THRESHOLD_KEY = "percentageThreshold";
    private static final String SHOW_AVERAGE_KEY = "showAverage";
    private static final boolean DEFAULT_SHOW_TIME = true;
    private static final boolean DEFAULT_SHOW_INHERENT_TIME = false;
    private static final boolean DEFAULT_SHOW_INVOCATION_COUNT = true;
    private static final boolean DEFAULT_SHOW_AVERAGE = false;
    private static final boolean DEFAULT_USE_PERCENTAGE_THRESHOLD = false;
    private static final float DEFAULT_PERCENTAGE_THRESHOLD = 0.01F;
    private String name;
    private boolean showTime;
    private boolean showInherentTime;
    private boolean showInvocationCount;
    private boolean showAverage;
    private boolean usePercentageThreshold;
    private float percentageThreshold;

    /**
     * The name is kept for getName. The literals match the DEFAULT_* constants and the reference
     * values passed in unwrapRoot.
     */
    public TimeViewSettings(String name) {
        this.showTime = true;
        this.showInherentTime = false;
        this.showInvocationCount = true;
        this.showAverage = DEFAULT_SHOW_AVERAGE;
        this.usePercentageThreshold = false;
        this.percentageThreshold = 0.01F;
        this.name = name;
    }

    /**
     * createDefaultScale routes through this method, so a subclass can change the default scale by
     * overriding only this.
     */
    protected TimeScale getDefaultScale() {
        return TimeScale.AUTOMATIC;
    }

    public boolean isShowTime() {
        return this.showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public boolean isShowInherentTime() {
        return this.showInherentTime;
    }

    public void setShowInherentTime(boolean showInherent) {
        this.showInherentTime = showInherent;
    }

    public boolean isShowInvocationCount() {
        return this.showInvocationCount;
    }

    public void setShowInvocationCount(boolean showInvocationCount) {
        this.showInvocationCount = showInvocationCount;
    }

    public boolean isShowAverage() {
        return this.showAverage;
    }

    public void setShowAverage(boolean showAverage) {
        this.showAverage = showAverage;
    }

    public boolean isUsePercentageThreshold() {
        return this.usePercentageThreshold;
    }

    public void setUsePercentageThreshold(boolean usePercentageThreshold) {
        this.usePercentageThreshold = usePercentageThreshold;
    }

    public float getPercentageThreshold() {
        return this.percentageThreshold;
    }

    public void setPercentageThreshold(float percentageThreshold) {
        this.percentageThreshold = percentageThreshold;
    }

    @Override
    protected String getName() {
        return this.name;
    }

    @Override
    protected void unwrapRoot(Element e) {
        super.unwrapRoot(e);
        // Each flag goes to the writer with its default as reference; the keys match those read
        // back in readSettings.
        this.writeBooleanIfChanged(e, "showTime", this.showTime, true);
        this.writeBooleanIfChanged(e, "showInherentTime", this.showInherentTime, false);
        this.writeBooleanIfChanged(e, "showInvocationCount", this.showInvocationCount, true);
        this.writeBooleanIfChanged(e, "showAverage", this.showAverage, DEFAULT_SHOW_AVERAGE);
        this.writeBooleanIfChanged(e, "isUsePercentageThreshold", this.usePercentageThreshold, false);
        // The float threshold is compared against 0.01F, the same literal the constructor assigns.
        this.writeFloatIfChanged(e, "percentageThreshold", this.percentageThreshold, 0.01F);
    }

    @Override
    protected void readSettings(Element e) {
        super.readSettings(e);
        // Each read passes the current value as fallback, so keys absent from the element keep the
        // constructor defaults.
        this.showTime = this.readBoolean(e, "showTime", this.showTime);
        this.showInherentTime = this.readBoolean(e, "showInherentTime", this.showInherentTime);
        this.showInvocationCount = this.readBoolean(e, "showInvocationCount", this.showInvocationCount);
        this.showAverage = this.readBoolean(e, "showAverage", this.showAverage);
        this.usePercentageThreshold = this.readBoolean(e, "isUsePercentageThreshold", this.usePercentageThreshold);
        this.percentageThreshold = this.readFloat(e, "percentageThreshold", this.percentageThreshold);
    }

    @Override
    protected Enum createDefaultScale() {
        return this.getDefaultScale();
    }
}
