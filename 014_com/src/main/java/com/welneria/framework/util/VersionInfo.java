package com.welneria.framework.util;

import com.install4j.api.launcher.Variables;

import java.io.IOException;

/**
 * The product version, as the installer's "sys.version" compiler variable holds it.
 */
public class VersionInfo {

    private static String version;

    /**
     * The "zendeno.version" system property overrides the compiler variable; without either the
     * unreplaced "@VERSION@" token is returned, as in the configuration classes.
     */
    public static synchronized String getVersion() {
        if (version == null) {
            String value = System.getProperty("zendeno.version");
            if (value == null) {
                try {
                    value = Variables.getCompilerVariable("sys.version");
                } catch (IOException e) {
                    value = null;
                }
            }
            version = value != null ? value : "@VERSION@";
        }
        return version;
    }
}
