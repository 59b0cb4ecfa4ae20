/*
 * Holds one interface entry read from an XML element: an options string, a library string and four
 * flags, each taken from a named child element after the inherited fields are read. Instances are
 * created only inside the package, and they cannot be written back, since writeSettings throws
 * UnsupportedOperationException.
 */
package com.zendeno.jvm;

import com.zendeno.settings.IdentifiedItem;

import org.jdom2.Element;

/**
 * Definition of an interface.
 */
public class InterfaceDefinition extends IdentifiedItem {
    /**
     * The six tag constants name the child elements that readSettings looks up, so renaming one
     * changes which XML element feeds the matching field.
     */
    private static final String OPTIONS_TAG = "options";
    private static final String LIBRARY_TAG = "library";
    private static final String UPDATABLE_TAG = "updatableConfiguration";
    private static final String BOOT_CLASS_PATH_TAG = "bootClassPath";
    private static final String AGENT_JAR_TAG = "agentJar";
    private static final String STANDALONE_TAG = "standalone";
    private String options;
    private String library;
    private boolean updatableConfiguration;
    private boolean bootClassPath;
    private boolean agentJar;
    private boolean standalone;

    /**
     * Sets both strings to empty so that, before readSettings runs, getOptions and getLibrary
     * return empty text rather than null; the other three flags start at Java's default of false.
     */
    InterfaceDefinition() {
        options = "";
        library = "";
        updatableConfiguration = false;
    }

    public String getOptions() {
        return options;
    }

    public String getLibrary() {
        return library;
    }

    public boolean isUpdatableConfiguration() {
        return updatableConfiguration;
    }

    public boolean requiresBootClassPath() {
        return bootClassPath;
    }

    public boolean includesAgentJar() {
        return agentJar;
    }

    public boolean isStandalone() {
        return standalone;
    }

    @Override
    public void readSettings(Element pElement) {
        // Inherited fields are read first. Each read below passes the field's current value as its
        // last argument.
        super.readSettings(pElement);
        options = readString(pElement, OPTIONS_TAG, options);
        library = readString(pElement, LIBRARY_TAG, library);
        updatableConfiguration = readBoolean(pElement, UPDATABLE_TAG, updatableConfiguration);
        bootClassPath = readBoolean(pElement, BOOT_CLASS_PATH_TAG, bootClassPath);
        agentJar = readBoolean(pElement, AGENT_JAR_TAG, agentJar);
        standalone = readBoolean(pElement, STANDALONE_TAG, standalone);
    }

    @Override
    public void writeSettings(Element pElement) {
        // Writing is not supported, so any caller that persists settings must skip interface
        // definitions.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String defaultName() {
        return "";
    }
}
