package com.zendeno.view.settings;

import org.jdom2.Element;

/**
 * Settings of a view whose values are shown on a chosen scale; subclasses give the default scale.
 */
public abstract class ScaledViewSettings extends ViewSettings {
    private static final String SCALE_KEY = "scale";

    private Enum scale;

    protected abstract Enum createDefaultScale();

    public Enum getScale() {
        if (scale == null) {
            scale = createDefaultScale();
        }
        return scale;
    }

    public void setScale(Enum scale) {
        this.scale = scale;
    }

    @Override
    protected void unwrapRoot(Element e) {
        super.unwrapRoot(e);
        writeEnumIfChanged(e, SCALE_KEY, getScale(), createDefaultScale());
    }

    @Override
    protected void readSettings(Element e) {
        super.readSettings(e);
        scale = readEnum(e, SCALE_KEY, getScale());
    }
}
