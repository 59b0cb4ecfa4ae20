/*
 * Holds one target directory and saves it as an attribute on a child element whose name is given
 * to the constructor. GeneralSettings creates three instances, one for each public TAG_ constant.
 */
package com.zendeno.settings3;

import com.zendeno.settings.AbstractPathSettings;

import org.jdom2.Element;

public class IntegrationConfig
        extends AbstractPathSettings {
    public static final String TAG_JDEVELOPER_CONFIG = "jdeveloperConfig";
    public static final String TAG_ECLIPSE_CONFIG = "eclipseConfig";
    public static final String TAG_NETBEANS_CONFIG = "netbeansConfig";
    private static final String TAG_TARGET_DIR = "targetDir";
    public static final String DEFAULT_TARGET_DIR = "";
    private String elementName;
    private String targetDir = "";

    public IntegrationConfig(String anElementName) {
        this.elementName = anElementName;
    }

    public String getTargetDir() {
        return this.targetDir;
    }

    public void setTargetDir(String aTargetDir) {
        this.targetDir = aTargetDir;
    }

    @Override
    public void writeSettings(Element anElement) {
        // The child is attached only when targetDir is non-empty or expanded mode is on, so an
        // empty directory leaves nothing in the output.
        Element element = new Element(this.elementName);
        this.writeAttributeIfChanged(element, TAG_TARGET_DIR, this.targetDir, DEFAULT_TARGET_DIR);
        if (!element.getAttributes().isEmpty() || this.isExpandedMode()) {
            anElement.addContent(element);
        }
    }

    @Override
    public void readSettings(Element anElement) {
        // Without a matching child, or without the attribute, targetDir keeps its current value.
        Element element = anElement.getChild(this.elementName);
        if (element == null) {
            return;
        }
        this.targetDir = this.readString(element, TAG_TARGET_DIR, this.targetDir);
    }
}
