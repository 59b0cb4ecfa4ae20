/*
 * Supplies a fresh DefaultConfig each time the base class asks createConfig for a config object.
 */
package com.zendeno.backend;

import com.zendeno.backend.script.Config;
import com.zendeno.backend.script.ConfigBase;
import com.zendeno.backend.script.DefaultConfig;

public class ConfigSettings extends ConfigBase {
    public DefaultConfig newConfig() {
        return new DefaultConfig();
    }

    @Override
    public Config createConfig() {
        return newConfig();
    }
}
