/*
 * Stores one IDE integration's target and install directories under a child element whose name is
 * fixed at construction, which lets several instances share one parent. targetDir starts empty,
 * installDir starts null and is set only by readFrom, and readFrom changes nothing if its named
 * child is missing.
 */
package com.zendeno.settings;

import com.zendeno.session.SessionConfigBase;

import org.jdom2.Element;

public class IdeConfig extends SessionConfigBase
{
    public final static String JDEVELOPER_CONFIG_ELEMENT = "jdeveloperConfig";
    public final static String IDEA_CONFIG_ELEMENT = "ideaConfig";
    public final static String ECLIPSE_CONFIG_ELEMENT = "eclipseConfig";
    public final static String NETBEANS_CONFIG_ELEMENT = "netbeansConfig";
    
    private static final String TARGET_DIR_ATTRIBUTE = "targetDir";
    private static final String INSTALL_DIR_ATTRIBUTE = "installDir";
    
    private String elementName;
    private String targetDir = "";
    private String installDir;
    /**
     * Cleared by setTargetDir and never set back to true here; once it is cleared, writeTo stops
     * emitting installDir.
     */
    private boolean installDirAuto = true;
    
    public IdeConfig(String elementName)
    {
        this.elementName = elementName;
    }
    
    public String getTargetDir()
    {
        return targetDir;
    }

    public void setTargetDir(String targetDir)
    {
        this.targetDir = targetDir;
        this.installDirAuto = false;
    }

    public String getInstallDir()
    {
        return installDir;
    }
    
    @Override
    public void writeTo(Element element)
    {
        Element e = new Element(elementName);
        writeAttribute(e, TARGET_DIR_ATTRIBUTE, targetDir);
        // After reading installDir X, the next write keeps X, but a call to setTargetDir first
        // drops it from the output; a null installDir is never written.
        if (installDir != null && installDirAuto)
        {
            writeAttribute(e, INSTALL_DIR_ATTRIBUTE, installDir);
        }
        element.addContent(e);
    }

    @Override
    public void readFrom(Element element)
    {
        Element e = element.getChild(elementName);
        if (e == null)
        {
            return;
        }

        targetDir = readString(e, TARGET_DIR_ATTRIBUTE, targetDir);
        installDir = readString(e, INSTALL_DIR_ATTRIBUTE, installDir);
    }
}
