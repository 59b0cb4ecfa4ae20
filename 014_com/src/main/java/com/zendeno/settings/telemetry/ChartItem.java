package com.zendeno.settings.telemetry;

import com.zendeno.settings.NamedItem;

import org.jdom2.Element;

public abstract class ChartItem extends NamedItem {
    private static final String ORIGINAL_NAME_ATTR = "originalName";
    
    private String originalName;

    protected ChartItem() {
    }

    protected ChartItem(String name) {
        super(name);
    }

    /** Returns a label that further describes the chart item. */
    public abstract String getLabel();

    /** Returns a key that can be used to compare this chart item for equality with another one. */
    public abstract String getKey();

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    /**
     * Sets the name through the superclass only, so a stored originalName survives. The setName
     * override below clears it.
     */
    public void setNameOnly(String name) {
        super.setName(name);
    }
    
    @Override
    public void setName(String name) {
        super.setName(name);

        // if name is changed manually, then we clear the originalName
        this.originalName = null;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);

        // The attribute is written only when present. loadXml then reads a missing attribute back
        // as null, so a null originalName survives a save and load unchanged.
        if (originalName != null) {
            writeAttribute(element, ORIGINAL_NAME_ATTR, originalName);
        }
    }
    
    @Override
    public void readSettings(Element element) {
        super.readSettings(element);

        // Always overwritten, and null when the element has no such attribute.
        originalName = element.getAttributeValue(ORIGINAL_NAME_ATTR);
    }
}
