/*
 * Stores one named export format with a set of string options, as a name attribute plus one option
 * child per entry. Options sit in a TreeMap, so writeTo emits them sorted by key, whatever order
 * they were put in. getOptions hands out the live map, and readFrom clears it before refilling it
 * from the option children.
 */
package com.zendeno.settings;

import com.zendeno.session.SessionConfigBase;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;

public class ExportFormat extends SessionConfigBase
{
    private static final String OPTION_ELEMENT = "option";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String VALUE_ATTRIBUTE = "value";

    private String name = "";
    private TreeMap options = new TreeMap();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public TreeMap getOptions()
    {
        return options;
    }

    @Override
    public void writeTo(Element element)
    {
        writeAttribute(element, NAME_ATTRIBUTE, name);
        for (Iterator it = options.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) it.next();
            Element optionElement = new Element(OPTION_ELEMENT);
            // Keys and values must be Strings; any other type in the map makes these casts throw
            // ClassCastException.
            writeAttribute(optionElement, NAME_ATTRIBUTE, (String) entry.getKey());
            writeAttribute(optionElement, VALUE_ATTRIBUTE, (String) entry.getValue());
            element.addContent(optionElement);
        }
    }

    @Override
    public void readFrom(Element element)
    {
        name = readString(element, NAME_ATTRIBUTE, name);
        options.clear();
        for (Iterator it = element.getChildren(OPTION_ELEMENT).iterator(); it.hasNext(); )
        {
            Element optionElement = (Element) it.next();
            String optionName = optionElement.getAttributeValue(NAME_ATTRIBUTE);
            String optionValue = optionElement.getAttributeValue(VALUE_ATTRIBUTE);
            // An option missing either attribute is skipped, and a repeated name keeps the last
            // value read.
            if (optionName != null && optionValue != null)
            {
                options.put(optionName, optionValue);
            }
        }
    }
}
