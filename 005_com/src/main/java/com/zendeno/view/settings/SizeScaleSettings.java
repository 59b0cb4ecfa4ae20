/*
 * Abstract base for size-measured views. It holds a size scale, AUTOMATIC by default, and a
 * show-object-ids flag, true by default. It reports SIZE as its metric and its size scale as the
 * generic scale. Its XML hooks are annotated so that subclass overrides must call them, and the
 * subclasses shown call them first.
 */
package com.zendeno.view.settings;

import com.zendeno.views.options.PrimaryMeasure;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.display.units.SizeScale;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.jdom2.Element;

public abstract class SizeScaleSettings extends ViewSettings implements MetricProvider, ScaleProvider {
    private static final String SIZE_SCALE_KEY = "sizeScale";
    private static final String SHOW_OBJECT_IDS_KEY = "showObjectIds";
    private static final SizeScale DEFAULT_SIZE_SCALE;
    private static final boolean DEFAULT_SHOW_OBJECT_IDS = true;
    private SizeScale sizeScale;
    private boolean showObjectIds;

    public SizeScaleSettings() {
        this.sizeScale = DEFAULT_SIZE_SCALE;
        this.showObjectIds = true;
    }

    public SizeScale getSizeScale() {
        return this.sizeScale;
    }

    public void setSizeScale(SizeScale sizeScale) {
        this.sizeScale = sizeScale;
    }

    public boolean isShowObjectIds() {
        return this.showObjectIds;
    }

    public void setShowObjectIdsFlag(boolean showObjectIds) {
        this.showObjectIds = showObjectIds;
    }

    @Override
    public PrimaryMeasure getMetric() {
        // A fixed answer, not a stored field, so every subclass reports SIZE.
        return PrimaryMeasure.SIZE;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void unwrapRoot(Element e) {
        // Both values go to the writers with their defaults as reference values; readSettings uses
        // the same keys.
        this.writeEnumIfChanged(e, "sizeScale", this.sizeScale, DEFAULT_SIZE_SCALE);
        this.writeBooleanIfChanged(e, "showObjectIds", this.showObjectIds, true);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void readSettings(Element e) {
        // The current values are the fallbacks, so an element written by older settings without
        // these keys keeps the defaults.
        this.sizeScale = (SizeScale)this.readEnum(e, "sizeScale", this.sizeScale);
        this.showObjectIds = this.readBoolean(e, "showObjectIds", this.showObjectIds);
    }

    @Override
    public ScaleOption getScale() {
        // Delegates to getSizeScale, so an override of getSizeScale also changes what
        // ScaleProvider callers see.
        return this.getSizeScale();
    }

    static {
        DEFAULT_SIZE_SCALE = SizeScale.AUTOMATIC;
    }
}
