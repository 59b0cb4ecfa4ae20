/*
 * Adds configuration-name constants for two plugin integrations while keeping IdeIntegration's
 * storage unchanged.
 */
package com.zendeno.settings;

public class PluginIntegration extends IdeIntegration {
    public static final String ECLIPSE3_CONFIG_NAME = "eclipse3Config";
    public static final String RAD6_CONFIG_NAME = "rad6Config";

    public PluginIntegration(String configName) {
        super(configName);
    }
}
