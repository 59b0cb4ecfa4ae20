/*
 * The baseline a trace value is compared against: the first trace, the previous node or the
 * previous node of the same type. The XML value is a readable word rather than a numeric code, and
 * toString returns the display label.
 */
package com.zendeno.view.config.option;

import com.welneria.framework.util.XmlEnum;

public enum RelativeMode implements XmlEnum<RelativeMode>
{
    RELATIVE_TO_FIRST_TRACE("Relative to first trace", "relativeToFirstTrace"),
    RELATIVE_TO_PREVIOUS_NODE("Relative to previous node", "relativeToPreviousNode"),
    RELATIVE_TO_PREVIOUS_NODE_SAME_TYPE("Relative to previous node of the same type", "relativeToPreviousNodeSameType");

    private String label;
    private String xmlValue;

    /**
     * The constructor takes the label first and the XML value second, which is the reverse of the
     * numbered enums in this package.
     */
    private RelativeMode(String label, String xmlValue)
    {
        this.label = label;
        this.xmlValue = xmlValue;
    }

    @Override
    public String getXMLValue()
    {
       return xmlValue;
    }


    public RelativeMode[] getValues()
    {
       return values();
    }


    @Override
    public String toString()
    {
       return label;
    }

    @Override
    public Enum[] getXMLEnums()
    {
       return getValues();
    }
}
