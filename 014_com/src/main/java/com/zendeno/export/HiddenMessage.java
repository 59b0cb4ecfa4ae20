package com.zendeno.export;

import com.welneria.framework.listener.XmlSettings;
import com.zendeno.settings3.Feature;

import org.jdom2.Element;

/**
 * Whether the optional message of one feature is still shown. It is stored as one attribute,
 * named by the feature key, on the messageFlags element; a shown message writes nothing in
 * compact mode.
 */
public class HiddenMessage extends XmlSettings {
    private final Feature feature;
    private boolean shown = true;

    public HiddenMessage(Feature feature) {
        this.feature = feature;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    @Override
    public void writeSettings(Element element) {
        writeBooleanIfChanged(element, feature.getKey(), shown, true);
    }

    @Override
    public void readSettings(Element element) {
        shown = readBoolean(element, feature.getKey(), shown);
    }

    /**
     * The hidden messages dialog lists these entries by their message text.
     */
    @Override
    public String toString() {
        return feature.getMessage();
    }
}
