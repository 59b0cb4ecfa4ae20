package com.zendeno.view;

import com.zendeno.settings.PathListSupport;

import org.jdom2.Element;

/**
 * Base class for view settings. It adds a name that identifies each settings instance.
 */
public class ViewSettingsBase extends PathListSupport
{
    /**
     * Returns the name identifying this settings class.
     */
    public String getClassName() {
        // Subclasses with several instances append their element name so that the names stay
        // distinct.
        return getClass().getName();
    }

    /**
     * Writes this view's element into the given parent, as writeSettings does.
     */
    public void writeTo(Element parentElement) {
        writeSettings(parentElement);
    }

    /**
     * Reads this view's element from the given parent, as readSettings does.
     */
    public void readFrom(Element parentElement) {
        readSettings(parentElement);
    }
}
