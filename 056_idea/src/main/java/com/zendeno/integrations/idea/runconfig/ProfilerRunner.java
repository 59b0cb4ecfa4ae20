/*
 * Connects profiler settings to the generic profiling runner. It creates the run data and its
 * settings editor, and builds launch parameters through ProfilerService from the configuration
 * key. It also keeps the session id in an AgentPortStore as a port number.
 */
package com.zendeno.integrations.idea.runconfig;

import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.projectRoots.Sdk;
import com.zendeno.integrations.idea.base.ProfilerService;
import com.zendeno.integrations.idea.runner.AbstractProfilingRunner;
import com.zendeno.integrations.idea.runner.ProfilingRunData;
import com.zendeno.integrations.idea.util.AgentPortStore;

public class ProfilerRunner extends AbstractProfilingRunner<ProfilerRunConfigState>
{
    /**
     * Shared port store: createSessionId reads the port from it and setSessionId writes one back,
     * so a session id that has been set is returned by the next createSessionId.
     */
    private final AgentPortStore storage;
    private static final String runnerId = "";

    public ProfilerRunner(final AgentPortStore storage)
    {
        this.storage = storage;
    }

    @Override
    public ProfilingRunData<?> createRunData()
    {
        return new ProfilerRunConfigState();
    }

    @Override
    public SettingsEditor<ProfilerRunConfigState> createEditor()
    {
        return new ProfilerSettingsEditor();
    }

    @Override
    public void validateSettings(RunnerSettings<ProfilerRunConfigState> settings)
                    throws RuntimeConfigurationException
    {}

    @Override
    public String resolveTemplate(Sdk jdk, ProfilerRunConfigState profilerRunConfigState, boolean abstractStarter, boolean launchFlag)
    {
        // A new ProfilerRunConfig is built from the JDK on each call, and only its key is passed
        // on, with both flags unchanged.
        return ProfilerService.getInstance().queryParameters(profilerRunConfigState.getState(jdk).getKey(), abstractStarter, launchFlag);
    }

    @Override
    protected String buildAgentOptions(RunnerSettings<ProfilerRunConfigState> configStateRunnerSettings)
    {
        return runnerId;
    }

    @Override
    protected int createSessionId(RunnerSettings<ProfilerRunConfigState> settings)
    {
        return storage.getPort();
    }

    @Override
    protected void setSessionId(int sessionId)
    {
        storage.setPort(sessionId);
    }
}
