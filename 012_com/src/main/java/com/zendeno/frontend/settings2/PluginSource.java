/*
 * Stores an install directory, plus anything a subclass adds, inside its own child element of the
 * settings element, named by the string passed to the constructor. writeConfig and readConfig pair
 * up through that name. writeExtra and readExtra are empty hooks that subclasses override to add
 * keys to the same child.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.model.ConfigNode;

import org.jdom.Element;

/**
 * Configuration of an IDE integration, stored in its own named child element.
 */
public class PluginSource
    extends ConfigNode
{
    public static final String  JBUILDER_CONFIG = "jbuilderConfig";
    public static final String  IDEA_CONFIG = "ideaConfig";
    public static final String  JDEVELOPER_CONFIG = "jdeveloperConfig";
    public static final String  IDEA4_CONFIG = "idea4Config";
    public static final String  IDEA5_CONFIG = "idea5Config";
    public static final String  IDEA6_CONFIG = "idea6Config";

    private static final String INSTALL_DIR_KEY = "installDir";

    /**
     * Name of the child element; the public constants are values for it.
     */
    private String              elementName;
    private String              installDir = "";

    public PluginSource(String elementName)
    {
        this.elementName = elementName;
    }

    public String getInstallDir()
    {
        return installDir;
    }

    public void setInstallDir(String dir)
    {
        installDir = dir;
    }

    public void writeConfig(Element element)
    {
        // A new child is appended on each call, so writing twice into the same element yields two
        // children.
        Element pluginElement = new Element(elementName);
        writeString(pluginElement, INSTALL_DIR_KEY, installDir);
        writeExtra(pluginElement);
        element.addContent(pluginElement);
    }

    public void readConfig(Element element)
    {
        Element pluginElement = element.getChild(elementName);
        // Without the child element nothing is read and all fields keep their values.
        if (pluginElement == null) {
            return;
        }
        installDir = readString(pluginElement, INSTALL_DIR_KEY, installDir);
        readExtra(pluginElement);
    }

    protected void writeExtra(Element pluginElement)
    {
    }

    protected void readExtra(Element pluginElement)
    {
    }
}
