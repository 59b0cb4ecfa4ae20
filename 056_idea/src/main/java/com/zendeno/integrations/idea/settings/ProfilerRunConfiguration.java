package com.zendeno.integrations.idea.settings;

import com.intellij.openapi.projectRoots.Sdk;
import com.zendeno.integrations.idea.runner.ProfilingRunData;

import org.jetbrains.annotations.NotNull;

/**
 * The profiling settings of a run on a remote JVM: the JVM, the path of the agent library on the remote
 * machine and the port on which the agent listens. The public fields are stored with the run configuration.
 */
class ProfilerRunConfiguration extends ProfilingRunData<JvmSettings> {
    public String PLATFORM;
    public String VENDOR;
    public String VERSION;
    public boolean X64;
    public String PATH = "";
    public int PORT;

    /**
     * The remote JVM; the JDK of the run configuration is not the one that runs there.
     */
    @Override
    @NotNull
    public JvmSettings getState(Sdk sdk) {
        return new JvmSettings(PLATFORM, VENDOR, VERSION, X64);
    }
}
