package com.zendeno.integrations.idea.util;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.javaee.run.configuration.CommonModel;

/**
 * Tells the kinds of run configurations apart: application servers started here, servers on a remote machine
 * and plain local runs.
 */
public class RunProfileChecks {

    public static boolean isAppServerProfile(RunProfile profile) {
        return profile instanceof CommonModel && ((CommonModel) profile).isLocal();
    }

    public static boolean isRemoteProfile(RunProfile profile) {
        return profile instanceof CommonModel && !((CommonModel) profile).isLocal();
    }
}
