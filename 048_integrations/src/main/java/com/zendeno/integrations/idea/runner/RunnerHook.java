package com.zendeno.integrations.idea.runner;

import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;

/**
 * The part of the profiling runner that depends on the kind of run configuration (local, remote, application
 * server): its settings, their editor and the changes to the launched command line.
 *
 * @param <T> the profiling settings of the run configuration
 */
public interface RunnerHook<T extends ProfilingRunData<?>> {
    /**
     * Creates the default profiling settings for a run configuration.
     */
    ProfilingRunData<?> createRunData();

    /**
     * Creates the editor of the profiling settings.
     */
    SettingsEditor<T> createEditor();

    /**
     * Checks the profiling settings before a run.
     */
    void validateSettings(RunnerSettings<T> runnerSettings) throws RuntimeConfigurationException;

    /**
     * Adds the profiling agent to the JVM parameters of the run.
     */
    void configureParameters(JavaParameters javaParameters, RunnerSettings<T> runnerSettings);

    /**
     * Creates the request that opens the profiling session for the started run.
     */
    AbstractProfilingRequest createRequest(Project project, RunnerSettings<T> runnerSettings);

    /**
     * Queries the profiler for the VM parameters that start the agent in the JVM of the JDK.
     *
     * @return the parameters, or null if the profiler cannot supply them
     */
    String resolveTemplate(Sdk sdk, T data, boolean jvmpi, boolean interpreted);
}
