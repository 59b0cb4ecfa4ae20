package com.zendeno.integrations.idea.runner;

import com.zendeno.integrations.util.ZendeNoLocator;

/**
 * A JVM given by the path of its home directory.
 */
public class FileJvmLocation extends JvmLocationBase {
    private final String location;

    public FileJvmLocation(String location) {
        this.location = location;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public boolean isValid() {
        return ZendeNoLocator.isValidJavaHome(location);
    }

    @Override
    public String getPath() {
        return location;
    }
}
