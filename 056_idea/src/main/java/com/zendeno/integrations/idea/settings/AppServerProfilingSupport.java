package com.zendeno.integrations.idea.settings;

import com.intellij.openapi.projectRoots.Sdk;
import com.zendeno.integrations.idea.base.ProfilerService;
import com.zendeno.integrations.idea.util.AgentPortStore;

/**
 * Profiling of an application server started on this machine: the settings are those of a remote run, but the
 * VM parameters are queried for the JDK of the server.
 */
public class AppServerProfilingSupport extends RemoteRunnerHook {

    public AppServerProfilingSupport() {
        super(new AgentPortStore());
    }

    @Override
    public String resolveTemplate(Sdk sdk, ProfilerRunConfiguration data, boolean jvmpi, boolean interpreted) {
        return ProfilerService.getInstance().queryParameters(sdk.getHomePath(), jvmpi, interpreted);
    }
}
