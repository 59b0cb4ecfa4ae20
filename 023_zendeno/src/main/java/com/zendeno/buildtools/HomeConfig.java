package com.zendeno.buildtools;

import java.io.File;

/**
 * Holds the installation directory that the agent library and the command line tools are
 * resolved against.
 */
public abstract class HomeConfig {
    private final File zendenoHome;

    protected HomeConfig (File zendenoHome) {
        this.zendenoHome = zendenoHome;
    }

    public File getZendeNoHome () {
        return zendenoHome;
    }
}
