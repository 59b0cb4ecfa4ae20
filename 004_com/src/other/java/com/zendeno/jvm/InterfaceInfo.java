/*
 * Holds one interface entry read from an XML element: an options string, a library string and an
 * updatable-configuration flag. Each field keeps its initial value when the element does not
 * provide it. Instances are only read and never written back, since write throws.
 */
package com.zendeno.jvm;

import com.zendeno.backend.XmlConfigNode;

import org.jdom2.Element;

public class InterfaceInfo extends XmlConfigNode
{
    private static final String OPTIONS_KEY             = "options";
    private static final String LIBRARY_KEY             = "library";
    private static final String UPDATABLE_KEY           = "updatableConfiguration";

    private String options                 = "";
    private String library                 = "";
    private boolean updatableConfiguration = false;

    InterfaceInfo()
    {
    }

    public String getOptions()
    {
        return options;
    }

    public String getLibrary()
    {
        return library;
    }

    public boolean isUpdatableConfiguration()
    {
        return updatableConfiguration;
    }

    @Override
    public void read(Element element)
    {
        // The base read runs first. Each field then passes its current value as the fallback, so
        // absent keys leave "" or false.
        super.read(element);
        options = readString(element, OPTIONS_KEY, options);
        library = readString(element, LIBRARY_KEY, library);
        updatableConfiguration = readBoolean(element, UPDATABLE_KEY, updatableConfiguration);
    }

    @Override
    public void write(Element element)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getRootName()
    {
        return "";
    }

}
