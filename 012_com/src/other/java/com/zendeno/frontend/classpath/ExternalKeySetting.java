/*
 * Adds an external key string to the inherited profile settings, stored under its own tag in the
 * same session element.
 */
package com.zendeno.frontend.classpath;

import org.jdom.Element;

public class ExternalKeySetting extends ProfileSettings
{
    private static final String externalKeyTag = "externalKey";

    private String externalKey = "";

    public String getExternalKey()
    {
        return externalKey;
    }

    public void setExternalKey(String externalKey)
    {
        this.externalKey = externalKey;
    }

    public void writeToElement(Element sessionElement)
    {
        super.writeToElement(sessionElement);
        // Superclass values are written first and then the key, and reading follows the same
        // order.
        writeValue(sessionElement, externalKeyTag, externalKey);
    }

    public void readFromElement(Element sessionElement)
    {
        super.readFromElement(sessionElement);
        externalKey = readValue(sessionElement, externalKeyTag, externalKey);
    }
}
