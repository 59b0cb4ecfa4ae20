package com.zendeno.settings;

import com.welneria.framework.util.ModelObject;
import com.zendeno.attach.AttachPaths;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Base for settings objects that store string path lists as XML child elements.
 */
public abstract class PathListSupport extends ModelObject
{
    private static final String PATH_ATTRIBUTE = "path";

    /**
     * Writes <elementName> with one <childName path="..."/> per entry, in list order, appended to
     * targetElement.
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
        // setContent replaces any content the new root element already has.
        rootElement.setContent(pathElements);
        targetElement.addContent(rootElement);
    }

    /**
     * Appends to paths rather than replacing them; a missing element leaves the list unchanged.
     */
    public static void readPathList(List<String> paths, String elementName, String childName, Element settingsElement)
    {
        Element rootElement = settingsElement.getChild(elementName);
        if (rootElement == null)
            return;

        List<Element> pathElements = rootElement.getChildren(childName);
        for (Element path : pathElements)
        {
            // A child without a path attribute gives null here, and the next line would throw.
            String value = path.getAttributeValue(PATH_ATTRIBUTE);
            // Only a leading placeholder is checked, but replace substitutes every occurrence in
            // the value.
            if (value.startsWith("@TEST_RESOURCES_DIR@"))
            {
                value = value.replace("@TEST_RESOURCES_DIR@", AttachPaths.getTestDir().getPath());
            }
            paths.add(value);
        }
    }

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
