/*
 * Stores a time-based view's settings plus a row background under a child element whose name is
 * given at construction. Subclasses add attributes to that element through the saveExtras and
 * loadExtras hooks, which run after the background in both directions.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.RowBackground;

import org.jdom2.Element;

public class BackgroundViewSettings extends TimeBasedViewSettings
{
    private static final String backgroundTag = "background";

    /**
     * Names the child element for both writing and lookup, so instances with different names can
     * share one parent element.
     */
    private String elementName;
    private RowBackground background = RowBackground.RASTER;

    public BackgroundViewSettings(String elementName)
    {
        this.elementName = elementName;
    }

    public RowBackground getBackground()
    {
        return background;
    }

    public void setBackground(RowBackground background)
    {
        this.background = background;
    }

    @Override
    public void writeSettings(Element element)
    {
        Element viewElement = new Element(elementName);
        super.writeSettings(viewElement);
        writeAttribute(viewElement, backgroundTag, (PersistentEnum) background);
        saveExtras(viewElement);
        element.addContent(viewElement);
    }

    @Override
    public void readSettings(Element element)
    {
        Element child = element.getChild(elementName);
        // With no matching child nothing is read, not even the inherited attributes or the extras.
        if (child != null) {
            super.readSettings(child);
            background = (RowBackground) readEnum(child, backgroundTag, (Enum) background);
            loadExtras(child);
        }
    }
    
    /**
     * Empty by default; an override receives the view's own element, not the parent.
     */
    protected void saveExtras(Element element)
    {
    }

    protected void loadExtras(Element element)
    {
    }
}
