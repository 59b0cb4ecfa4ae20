// Stand-in for the installer runtime's com.install4j.api.launcher.Variables (not the real product): only the members this project calls.
package com.install4j.api.launcher;

import java.io.IOException;

public class Variables {

    private Variables() {
    }

    /**
     * Compiler variables are written into an installation by the installer builder. There is no
     * such configuration here, so every lookup fails with an IOException, on which callers fall
     * back to their defaults.
     */
    public static String getCompilerVariable(String name) throws IOException {
        throw new IOException("compiler variable " + name + " is not available: no installer runtime configuration");
    }
}
