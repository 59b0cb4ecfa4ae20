/*
 * Supplies profiling run data whose getState builds a new ProfilerRunConfig for the given JDK on
 * every call, with nothing cached.
 */
package com.zendeno.integrations.idea.runconfig;

import com.intellij.openapi.projectRoots.Sdk;
import com.zendeno.integrations.idea.runner.ProfilingRunData;

import org.jetbrains.annotations.NotNull;

class ProfilerRunConfigState extends ProfilingRunData<ProfilerRunConfig>
{
    @Override
    @NotNull
    public ProfilerRunConfig getState(Sdk jdk)
    {
        return new ProfilerRunConfig(jdk);
    }
}
