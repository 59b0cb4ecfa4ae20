/*
 * A PluginSource entry with an extra home directory, used for the netbeans and sunOne entries in
 * JvmRegistry; writeExtra and readExtra add that directory to the entry's element.
 */
package com.zendeno.frontend.settings2;

import org.jdom.Element;

/**
 * IDE integration settings with a home directory, used for Netbeans and Sun One.
 *
 */
public class IdeHomeConfig extends PluginSource {

    public static final String NETBEANS_CONFIG_ID = "netbeansConfig";
    public static final String SUN_ONE_CONFIG_ID = "sunOneConfig";

    private static final String HOME_DIR_TAG = "homeDir";

    private String homeDir;

    public IdeHomeConfig(String id) {
        super(id);
        homeDir = "";
    }

    public String getHomeDir() {
        return homeDir;
    }

    public void setHomeDir(String homeDir) {
        this.homeDir = homeDir;
    }

    protected void writeExtra(Element parentElm) {
        writeString(parentElm, HOME_DIR_TAG, homeDir);
    }

    protected void readExtra(Element parentElm) {
        homeDir = readString(parentElm, HOME_DIR_TAG, homeDir);
    }

    /**
     * True when the home directory string exactly equals the inherited install directory; with the
     * initial empty home this holds only if the install directory is empty too.
     */
    public boolean isHomeDirDefault() {
        return homeDir.equals(getInstallDir());
    }

}
