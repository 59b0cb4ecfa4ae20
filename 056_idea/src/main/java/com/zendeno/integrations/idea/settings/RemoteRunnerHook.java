package com.zendeno.integrations.idea.settings;

import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.projectRoots.Sdk;
import com.zendeno.integrations.idea.base.ProfilerService;
import com.zendeno.integrations.idea.runner.AbstractProfilingRunner;
import com.zendeno.integrations.idea.runner.ProfilingRunData;
import com.zendeno.integrations.idea.util.AgentPortStore;

/**
 * Profiling of a run whose JVM runs on a remote machine: the agent listens on the port of the settings.
 */
public class RemoteRunnerHook extends AbstractProfilingRunner<ProfilerRunConfiguration> {
    private final AgentPortStore agentPortStore;

    public RemoteRunnerHook(AgentPortStore agentPortStore) {
        this.agentPortStore = agentPortStore;
    }

    @Override
    public ProfilingRunData<?> createRunData() {
        return new ProfilerRunConfiguration();
    }

    @Override
    public SettingsEditor<ProfilerRunConfiguration> createEditor() {
        return new SettingsEditorPanel();
    }

    @Override
    public void validateSettings(RunnerSettings<ProfilerRunConfiguration> runnerSettings) throws RuntimeConfigurationException {
    }

    @Override
    public String resolveTemplate(Sdk sdk, ProfilerRunConfiguration data, boolean jvmpi, boolean interpreted) {
        return ProfilerService.getInstance().queryParametersForSession(data.PATH, data.getState(sdk).getKey(), String.valueOf(data.PORT));
    }

    @Override
    protected String buildAgentOptions(RunnerSettings<ProfilerRunConfiguration> runnerSettings) {
        return String.valueOf(runnerSettings.getData().PORT);
    }

    @Override
    protected int createSessionId(RunnerSettings<ProfilerRunConfiguration> runnerSettings) {
        return runnerSettings.getData().PORT;
    }

    @Override
    protected void setSessionId(int sessionId) {
        agentPortStore.setPort(sessionId);
    }
}
