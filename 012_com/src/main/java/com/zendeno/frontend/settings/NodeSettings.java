package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.Unit;
import com.zendeno.model.ConfigNode;

import org.jdom.Element;

/**
 * Settings of a hot spot view, stored in a child element with the name given by the subclass.
 * Subclasses add their values (the unit of the shown values, for instance) in writeExtra and
 * readExtra.
 */
public abstract class NodeSettings extends ConfigNode {
    private static final String ALWAYS_SHOW_SIGNATURE_KEY = "alwaysShowSignature";

    private String elementName;
    private boolean alwaysShowSignature = false;

    protected NodeSettings(String elementName) {
        this.elementName = elementName;
    }

    /**
     * The unit in which the view shows its values.
     */
    public abstract Unit getSettings();

    public boolean isAlwaysShowSignature() {
        return alwaysShowSignature;
    }

    public void setAlwaysShowSignature(boolean alwaysShowSignature) {
        this.alwaysShowSignature = alwaysShowSignature;
    }

    public void writeXml(Element parent) {
        Element element = new Element(elementName);
        writeBoolean(element, ALWAYS_SHOW_SIGNATURE_KEY, alwaysShowSignature);
        writeExtra(element);
        parent.addContent(element);
    }

    /**
     * Without the child element every value keeps its current value.
     */
    public void readXml(Element parent) {
        Element element = parent.getChild(elementName);
        if (element != null) {
            alwaysShowSignature = readBoolean(element, ALWAYS_SHOW_SIGNATURE_KEY, alwaysShowSignature);
            readExtra(element);
        }
    }

    protected void writeExtra(Element element) {
    }

    protected void readExtra(Element element) {
    }
}
