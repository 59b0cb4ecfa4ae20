/*
 * Stores one IDE integration's install directory as an attribute of a child element named after
 * the configuration name passed in, so several instances can share one parent element. writeXml
 * and readXml call protected hooks after handling the install directory, letting subclasses add
 * their own settings to the same child element.
 */
package com.zendeno.settings;

import com.zendeno.model.ConfigNode;

import org.jdom.Element;

public class IdeIntegration extends ConfigNode {
    public static final String JDEVELOPER_CONFIG_NAME = "jdeveloperConfig";
    public static final String IDEA_CONFIG_NAME = "ideaConfig";

    private static final String INSTALL_DIR_ATTR = "installDir";

    private String configName;
    /**
     * Starts empty and is passed as the default to readString, so a missing attribute keeps the
     * current value.
     */
    private String installDir = "";

    public IdeIntegration(String configName) {
        this.configName = configName;
    }

    public String getInstallDir() {
        return installDir;
    }

    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

    @Override
    public void writeXml(Element xmlElement) {
        Element ideaElement = new Element(configName);
        writeString(ideaElement, INSTALL_DIR_ATTR, installDir);
        writeExtraSettings(ideaElement);
        xmlElement.addContent(ideaElement);
    }

    @Override
    public void readXml(Element xmlElement) {
        Element ideaElement = xmlElement.getChild(configName);
        // With no child of this configuration's name, neither the install directory nor the extra
        // settings are touched.
        if (ideaElement==null)
            return;
        installDir = readString(ideaElement, INSTALL_DIR_ATTR, installDir);
        readExtraSettings(ideaElement);
    }

    /**
     * Runs after the install directory is written and before the child is attached to the parent.
     */
    protected void writeExtraSettings(Element ideaElement)
    {
        // empty
    }

    protected void readExtraSettings(Element ideaElement)
    {
        // empty
    }
}
