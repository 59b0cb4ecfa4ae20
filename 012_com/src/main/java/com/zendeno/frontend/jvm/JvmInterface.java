/*
 * Holds one interface entry from the vendor configuration: readXml fills the inherited node data
 * plus an options string, which getOptions returns. VendorRegistry creates these objects and picks
 * one by name prefix.
 */
package com.zendeno.frontend.jvm;

import com.zendeno.model.ConfigNode;

import org.jdom.Element;

/**
 * A virtual machine interface type defines which common command line parameters are used.
 */
public class JvmInterface extends ConfigNode
{

    private static final String OPTIONS_ATTR = "options";

    private String options = "";

    JvmInterface()
    {
    }

    public String getOptions()
    {
        return options;
    }

    public void readXml(Element ifaceElement)
    {
        super.readXml(ifaceElement);

        // The field's current value, empty unless already set, is passed to readString as the
        // value to keep when the attribute is absent.
        options = readString(ifaceElement, OPTIONS_ATTR, options);
    }

    public void save(Element element)
    {
        throw new UnsupportedOperationException();
    }

    protected String getNodeName()
    {
        return "";
    }

}
