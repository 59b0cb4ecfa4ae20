/*
 * Stores one IDE's integration directories in a child element named by the constructor argument,
 * so several instances can share one parent element. The install directory is written only while
 * installDirSet is true, and setTargetDir sets that flag to false.
 */
package com.zendeno.export;

import com.zendeno.settings.PathListSupport;

import org.jdom2.Element;

public class IdeIntegration extends PathListSupport {
    public static final String JDEVELOPER_CONFIG = "jdeveloperConfig";
    public static final String IDEA_CONFIG = "ideaConfig";
    public static final String ECLIPSE_CONFIG = "eclipseConfig";
    public static final String NETBEANS_CONFIG = "netbeansConfig";

    private static final String TARGET_DIR_KEY = "targetDir";
    private static final String INSTALL_DIR_KEY = "installDir";

    private String rootElementName;

    private String targetDir = "";
    private String installDir;
    /**
     * Starts true. Once setTargetDir has run, writeSettings leaves the install directory out of
     * its output.
     */
    private boolean installDirSet = true;

    public IdeIntegration(final String rootElementName) {
        this.rootElementName = rootElementName;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(final String targetDir) {
        this.targetDir = targetDir;
        installDirSet = false;
    }

    public String getInstallDir() {
        return installDir;
    }

    @Override
    public void writeSettings(final Element element) {
        Element integrationElement = new Element(rootElementName);

        writeString(integrationElement, TARGET_DIR_KEY, targetDir);

        // installDir is null until it is read from a file, so a new instance writes only the
        // target directory.
        if (installDir != null && installDirSet) {
            writeString(integrationElement, INSTALL_DIR_KEY, installDir);
        }

        element.addContent(integrationElement);
    }

    @Override
    public void readSettings(final Element element) {
        // A missing child leaves both directories as they were.
        Element integrationElement = element.getChild(rootElementName);
        if (integrationElement == null) {
            return;
        }

        targetDir = readString(integrationElement, TARGET_DIR_KEY, targetDir);

        installDir = readString(integrationElement, INSTALL_DIR_KEY, installDir);

    }

}

// Local Variables:
// c-basic-offset: 4
// tab-width: 8
// End:
