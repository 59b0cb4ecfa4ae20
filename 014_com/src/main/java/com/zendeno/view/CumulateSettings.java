/*
 * Holds a tree view's cumulate flag on top of the TreeViewSettings attributes, under a child
 * element named at construction. That name also becomes the suffix of getClassName: for example,
 * an element name "x" gives the runtime class name followed by "_x".
 */
package com.zendeno.view;

import com.zendeno.view.config.option.SizeUnit;

import org.jdom2.Element;

public final class CumulateSettings extends TreeViewSettings
{
    private static final String cumulateTag = "cumulate";

    private String elementName;
    private String fullName;
    private boolean cumulate = true;

    public CumulateSettings(String elementName)
    {
        this.elementName = elementName;
        this.fullName = super.getClassName() + "_" + elementName;
    }

    protected SizeUnit defaultMode()
    {
        return SizeUnit.AUTOMATIC;
    }

    public boolean isCumulate()
    {
        return cumulate;
    }

    public void setCumulate(boolean cumulate)
    {
        this.cumulate = cumulate;
    }

    @Override
    public String getClassName() {
        return fullName;
    }

    @Override
    public void writeSettings(Element element)
    {
        Element cumulateElement = new Element(elementName);
        // The flag is written before the inherited attributes, and all of them go on the same
        // child element.
        writeAttribute(cumulateElement, cumulateTag, cumulate);
        super.writeSettings(cumulateElement);
        element.addContent(cumulateElement);
    }

    @Override
    public void readSettings(Element element)
    {
        Element child = element.getChild(elementName);
        // When the child is missing nothing is read, not even the inherited attributes.
        if (child != null) {
            cumulate = readAttribute(child, cumulateTag, cumulate);
            super.readSettings(child);
        }
    }

    /**
     * Called from PercentageBarSettings' field initializer before elementName is assigned, so it
     * returns a constant.
     */
    @Override
    protected SizeUnit defaultScale() {
        return defaultMode();
    }
}
