package com.zendeno.integrations.idea.runconfig;

import com.intellij.openapi.projectRoots.Sdk;
import com.zendeno.integrations.idea.runner.RunDescriptor;
import com.zendeno.integrations.util.ZendeNoLocator;

/**
 * The JVM of a run configuration: the home directory of its JDK.
 */
class ProfilerRunConfig implements RunDescriptor {
    private final Sdk jdk;

    ProfilerRunConfig(Sdk jdk) {
        this.jdk = jdk;
    }

    public String getKey() {
        return jdk == null ? null : jdk.getHomePath();
    }

    public boolean isValid() {
        return jdk != null && ZendeNoLocator.isValidJavaHome(jdk.getHomePath());
    }
}
