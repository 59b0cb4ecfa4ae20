/*
 * Static helpers that store settings as attributes and child elements of JDOM elements, plus
 * ModelObject hooks for subclasses. writePathList and readPathList round-trip a list of strings as
 * child elements holding one path attribute each, under a wrapper element named by the caller. The
 * writeX and readX overloads pick a helper inherited from ModelObject by the value's type, and
 * enums are stored by their XML value and mapped back by readEnum. validate reports nothing at
 * this level.
 */
package com.zendeno.settings;

import com.welneria.framework.config.ValidationError;
import com.welneria.framework.util.ModelObject;
import com.welneria.framework.util.PersistentEnum;
import com.zendeno.attach.AttachPaths;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public abstract class PathListSupport extends ModelObject
{
    private static final String PATH_ATTRIBUTE = "path";

    /**
     * Every child is built before anything is attached, and the wrapper is appended after
     * targetElement's existing content; an empty list still writes an empty wrapper, and calling
     * this twice adds a second wrapper.
     */
    public static void writePathList(List<String> paths, String elementName, String childName, Element targetElement)
    {
        Element rootElement = new Element(elementName);

        List<Element> pathElements = new ArrayList<Element>(paths.size());
        for (String path : paths)
        {
             Element child = new Element(childName);
             writeAttribute(child, PATH_ATTRIBUTE, path);
             pathElements.add(child);
        }
        rootElement.setContent(pathElements);
        targetElement.addContent(rootElement);
    }

    /**
     * Appends to paths without clearing it; a missing wrapper leaves paths untouched, and only the
     * first wrapper named elementName is read.
     */
    public static void readPathList(List<String> paths, String elementName, String childName, Element settingsElement)
    {
        Element rootElement = settingsElement.getChild(elementName);
        if (rootElement == null)
            return;

        List<Element> pathElements = rootElement.getChildren(childName);
        for (Element path : pathElements)
        {
            String value = path.getAttributeValue(PATH_ATTRIBUTE);
            // Only a value that starts with the token is rewritten, and then every occurrence is
            // replaced, e.g. "@TEST_RESOURCES_DIR@/lib/a.jar" becomes the test directory's path
            // followed by "/lib/a.jar".
            if (value.startsWith("@TEST_RESOURCES_DIR@"))
            {
                value = value.replace("@TEST_RESOURCES_DIR@", AttachPaths.getTestDir().getPath());
            }
            paths.add(value);
        }
    }

    /**
     * No String overload of writeAttribute is declared here, so this call reaches the inherited
     * String writer.
     */
    public static void writeString(Element element, String name, String value)
    {
        writeAttribute(element, name, value);
    }

    public static void writeAttribute(Element element, String name, boolean value)
    {
        writeBoolean(element, name, value);
    }

    public static void writeAttribute(Element element, String name, int value)
    {
        writeInt(element, name, value);
    }

    public static void writeAttribute(Element element, String name, float value)
    {
        writeFloat(element, name, value);
    }

    /**
     * Stores the constant by its XML value, the form readEnum matches on.
     */
    public static void writeAttribute(Element element, String name, PersistentEnum value)
    {
        writeAttribute(element, name, value.getXMLValue());
    }

    public static void writeEnum(Element element, String name, PersistentEnum value)
    {
        writeAttribute(element, name, value.getXMLValue());
    }

    public static void writeValue(Element element, String name, boolean value)
    {
        writeBoolean(element, name, value);
    }

    public static void writeValue(Element element, String name, float value)
    {
        writeFloat(element, name, value);
    }

    /**
     * Delegates to the PersistentEnum overload above, so the stored form matches writeEnum.
     */
    public static void writeValue(Element element, String name, PersistentEnum value)
    {
        writeAttribute(element, name, value);
    }

    public static String readStringAttribute(Element element, String name, String defaultValue)
    {
        return readString(element, name, defaultValue);
    }

    public static boolean readAttribute(Element element, String name, boolean defaultValue)
    {
        return readBoolean(element, name, defaultValue);
    }

    public static int readAttribute(Element element, String name, int defaultValue)
    {
        return readInt(element, name, defaultValue);
    }

    public static float readAttribute(Element element, String name, float defaultValue)
    {
        return readFloat(element, name, defaultValue);
    }

    public static String readValue(Element element, String name, String defaultValue)
    {
        return readString(element, name, defaultValue);
    }

    public static boolean readValue(Element element, String name, boolean defaultValue)
    {
        return readBoolean(element, name, defaultValue);
    }

    public static int readValue(Element element, String name, int defaultValue)
    {
        return readInt(element, name, defaultValue);
    }

    public static float readValue(Element element, String name, float defaultValue)
    {
        return readFloat(element, name, defaultValue);
    }

    /**
     * Returns a raw Enum, so callers cast the result to their own enum type.
     */
    public static Enum readValue(Element element, String name, Enum defaultValue)
    {
        return readEnum(element, name, defaultValue);
    }

    /**
     * Finds the constant of defaultValue's enum whose XML value is stored under name; a missing or
     * unknown value keeps defaultValue.
     */
    public static Enum readEnum(Element element, String name, Enum defaultValue)
    {
        String value = element.getAttributeValue(name);
        if (value == null)
            return defaultValue;

        // defaultValue must be a non-null PersistentEnum, since it supplies the candidate
        // constants and the casts need it; matching uses case-sensitive equals and the first
        // matching constant wins.
        for (Enum constant : ((PersistentEnum) defaultValue).getXMLEnums())
        {
            if (((PersistentEnum) constant).getXMLValue().equals(value))
                return constant;
        }
        return defaultValue;
    }

    /**
     * Returns the first invalid value, or null if these settings are valid.
     */
    public ValidationError validate()
    {
        // No checks happen at this level, so plain path-list settings always count as valid.
        return null;
    }

    /**
     * Calls super.asModelObject directly, which keeps the override below from calling itself; a
     * result that is not a PathListSupport throws ClassCastException.
     */
    protected PathListSupport asPathList()
    {
        return (PathListSupport) super.asModelObject();
    }

    @Override
    protected ModelObject asModelObject()
    {
        return asPathList();
    }
}
