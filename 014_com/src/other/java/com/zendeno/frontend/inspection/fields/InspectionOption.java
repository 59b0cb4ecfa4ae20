/*
 * Holds one named setting of an inspection and renders it three ways: as an attribute on a JDOM
 * element, as a label pair in a Swing panel, and as a row of an HTML table. The display and XML
 * strings are fixed in the constructor, while equality and hashing use only the raw value. A null
 * label or XML name turns the matching output off, which lets the definition-only constructor
 * build an option that is compared but never shown or written.
 */
package com.zendeno.frontend.inspection.fields;

import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.text.HtmlUtil;
import com.zendeno.frontend.inspection.type.InspectionDefinition;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public class InspectionOption
{
    private String label;
    private String xmlName;
    private Object value;
    private String displayValue;
    private String xmlValue;
    private String description;

    /**
     * Uses the definition itself as the value, with no label or XML name, so its display value
     * becomes the definition's title through toString.
     */
    public InspectionOption(InspectionDefinition inspectionDefinition)
    {
        this(null, null, inspectionDefinition, "");
    }

    public InspectionOption(String label, String xmlName, Object value, String description)
    {
        this(label, xmlName, value, value, description);
    }

    /**
     * displayValue must not be null, because toString is called on it straight away.
     */
    public InspectionOption(String label, String xmlName, Object value, Object displayValue, String description)
    {
        this.label = label;
        this.xmlName = xmlName;
        this.value = value;
        this.description = description;
        this.displayValue = displayValue.toString();
        // enums are stored by their constant name, everything else by its string form
        if (displayValue instanceof Enum)
        {
            // For InspectionDefinition.HTTP_SESSIONS this gives "HTTP_SESSIONS", while the display
            // value is "HTTP session objects".
            xmlValue = ((Enum)displayValue).name();
        }
        else
        {
            xmlValue = displayValue.toString();
        }
    }

    public String getLabel()
    {
        return label;
    }

    public String getDescription()
    {
        return description;
    }

    protected String getXmlName()
    {
        return xmlName;
    }

    protected String getDisplayValue()
    {
        return displayValue;
    }

    /**
     * Only the value decides equality; label, names and description are ignored. The exact class
     * match keeps a ScriptParameter from equalling a plain option that holds the same value.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final InspectionOption that = (InspectionOption)o;

        if (!value.equals(that.value))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }


    public void writeXmlAttribute(Element element)
    {
        if (xmlName != null)
        {
            element.setAttribute(xmlName, xmlValue);
        }
    }

    /**
     * Empty hook, overridden by options that write a child element instead of an attribute.
     */
    public void appendXmlElement(Element element)
    {
    }

    public void addToPanel(JPanel panel)
    {
        if (label != null)
        {
            panel.add(new JLabel(label + ":"), "newline");
            panel.add(ComponentUtil.makeTransparentIfStyled(new JLabel(displayValue)));
        }
    }

    public void writeHtmlRow(PrintWriter writer, File notesFolder)
    {
        if (label != null)
        {
            writer.print("<tr><td>");
            writer.print(HtmlUtil.escape(label));
            writer.print(":&nbsp;</td><td>");
            writer.print(HtmlUtil.escape(displayValue));
            writer.print("</td></tr>");
        }
    }

}
