/*
 * A PluginSource that adds no state of its own; its four id constants name the Eclipse-style
 * entries JvmRegistry creates and stores.
 */
package com.zendeno.frontend.settings2;

/**
 * An Eclipse integration config entry.
 *
 */ 
public class EclipseConfig extends PluginSource {

    public static final String ECLIPSE_CONFIG_ID = "eclipseConfig";
    public static final String ECLIPSE3_CONFIG_ID = "eclipse3Config";
    public static final String WSAD5_CONFIG_ID = "wsad5Config";
    public static final String RAD6_CONFIG_ID = "rad6Config";

    public EclipseConfig(String id) {
        super(id);
    }

}
