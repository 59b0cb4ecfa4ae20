/*
 * Graph settings for the threads history view that add a background style, starting at
 * BackgroundStyle.RASTER. Instead of writing into the element they are given, they nest all their
 * values in a child element named "threadsHistoryView".
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.BackgroundStyle;

import org.jdom.Element;

public final class ThreadsHistoryModel extends GraphSettings{
    private static final String TAG_NAME = "threadsHistoryView";
    private static final String BACKGROUND_KEY = "background";
    private BackgroundStyle background = BackgroundStyle.RASTER;

    public BackgroundStyle getBackground() {
        return background;
    }

    public void setBackground(BackgroundStyle background) {
        this.background = background;
    }

    public void writeXml(Element e)
    {
        Element settingsElement = new Element(TAG_NAME);
        // The superclass writes into the new child rather than into e. The child is attached to e
        // only after the background has been added to it.
        super.writeXml(settingsElement);
        writeEnum(settingsElement, BACKGROUND_KEY, background);
        e.addContent(settingsElement);
    }

    public void readXml(Element e)
    {
        Element settingsElement = e.getChild(TAG_NAME);
        // If there is no such child, nothing is read, and both the inherited values and the
        // background keep their current values.
        if(settingsElement!=null) {
            super.readXml(settingsElement);
            background = readEnum(settingsElement, BACKGROUND_KEY, background);
        }
    }

}
