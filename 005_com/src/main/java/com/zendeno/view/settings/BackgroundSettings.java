/*
 * Keeps one background choice for a timeline view whose name the caller supplies, with RASTER as
 * the default. It saves and loads that choice in the same XML element as the superclass's
 * settings, after them.
 */
package com.zendeno.view.settings;

import com.zendeno.views.options.BackgroundType;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.jdom2.Element;

public class BackgroundSettings extends TimelineViewSettings {
    private static final String KEY = "background";
    private static final BackgroundType DEFAULT_BACKGROUND;
    private String name;
    private BackgroundType background;

    public BackgroundSettings(String name) {
        this.background = DEFAULT_BACKGROUND;
        this.name = name;
    }

    public BackgroundType getBackground() {
        return this.background;
    }

    public void setBackground(BackgroundType background) {
        this.background = background;
    }

    @Override
    protected String getName() {
        return this.name;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void unwrapRoot(Element e) {
        // The superclass writes its settings first; the background then goes to the writer with
        // DEFAULT_BACKGROUND as the reference value.
        super.unwrapRoot(e);
        this.writeEnumIfChanged(e, "background", this.background, DEFAULT_BACKGROUND);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void readSettings(Element e) {
        super.readSettings(e);
        // The current value is passed as the fallback, so an element without a background entry
        // keeps the constructor's RASTER.
        this.background = (BackgroundType)this.readEnum(e, "background", this.background);
    }

    static {
        DEFAULT_BACKGROUND = BackgroundType.RASTER;
    }
}
