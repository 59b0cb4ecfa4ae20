/*
 * Adds a description and a system flag to a session configuration and writes both under fixed keys
 * after the parent's data.
 */
package com.zendeno.frontend.classpath;

import org.jdom.Element;

/**
 * Session configuration with a description and a system flag.
 */
public class SessionInfoSettings extends SessionConfig {

    private static final String descriptionKey="description";
    private static final String systemKey="system";

    private String description="";
    private boolean system=false;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description=description;
    }

    public boolean isSystem() {
        return system;
    }

    // -------------------------------
    // Loading/saving
    // -------------------------------

    public void writeToElement(Element element) {
        super.writeToElement(element);
        writeString(element,descriptionKey,description);
        writeBoolean(element,systemKey,system);
    }

    public void readFromElement(Element element) {
        super.readFromElement(element);
        // Each read passes the current value as the default, so an element without these keys
        // keeps the field values it had before.
        description=readString(element,descriptionKey,description);
        system=readBoolean(element,systemKey,system);
    }

}
