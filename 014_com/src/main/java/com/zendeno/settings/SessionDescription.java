/*
 * Extends ProfilingSessionConfig with a free-text description and a system flag, both written and
 * read after the superclass settings, with the field's current value used when a key is missing.
 */
package com.zendeno.settings;

import org.jdom2.Element;

public class SessionDescription extends ProfilingSessionConfig {

    private static final String DESCRIPTION_KEY = "description";
    private static final String SYSTEM_KEY = "system";

    private String description = "";

    /**
     * Has no setter, so only readSettings can change it from false.
     */
    private boolean system = false;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSystem() {
        return system;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeString(element, DESCRIPTION_KEY, description);
        writeBoolean(element, SYSTEM_KEY, system);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        description = readString(element, DESCRIPTION_KEY, description);
        system = readBoolean(element, SYSTEM_KEY, system);
    }
}
