package com.zendeno.integrations.idea.jvm;

import com.zendeno.integrations.idea.runner.RunDescriptor;
import com.zendeno.integrations.util.ZendeNoLocator;

/**
 * A JVM given by its home directory.
 */
class JvmInstall implements RunDescriptor {
    private final String javaHome;

    JvmInstall(String javaHome) {
        this.javaHome = javaHome;
    }

    String getJavaHome() {
        return javaHome;
    }

    public String getKey() {
        return javaHome;
    }

    public boolean isValid() {
        return ZendeNoLocator.isValidJavaHome(javaHome);
    }
}
