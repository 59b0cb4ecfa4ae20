/*
 * Adds a free-text description and a system flag to what SessionConfig stores. Both are written
 * and read as attributes of the same element, after the base class has handled its own. The system
 * flag has no setter, so it only changes through readFrom and otherwise stays false.
 */
package com.zendeno.session;

import org.jdom2.Element;

public class DescribedItem extends SessionConfig {
    private static final String DESCRIPTION_ATTR = "description";
    private static final String SYSTEM_ATTR = "system";
    private String description = "";
    private boolean system = false;

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String str) {
        this.description = str;
    }

    public boolean isSystem() {
        return this.system;
    }

    @Override
    public void writeTo(Element element) {
        super.writeTo(element);
        putAttribute(element, DESCRIPTION_ATTR, this.description);
        putAttribute(element, SYSTEM_ATTR, this.system);
    }

    @Override
    public void readFrom(Element element) {
        super.readFrom(element);
        this.description = readAttribute(element, DESCRIPTION_ATTR, this.description);
        this.system = readAttribute(element, SYSTEM_ATTR, this.system);
    }
}
