/*
 * Connects the JVM profiler to the shared profiling runner. It creates ProfilerRunSettings for
 * each configuration and a RunConfigEditor to edit them, and it rejects settings whose JVM path
 * ZendeNoLocator does not accept. It then asks ProfilerService for launch parameters built from
 * the resolved Java home. The session id is the port kept in the injected AgentPortStore:
 * createSessionId reads it and setSessionId writes it back.
 */
package com.zendeno.integrations.idea.jvm;

import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.projectRoots.Sdk;
import com.zendeno.integrations.idea.base.ProfilerService;
import com.zendeno.integrations.idea.runner.AbstractProfilingRunner;
import com.zendeno.integrations.idea.runner.ProfilingRunData;
import com.zendeno.integrations.idea.util.AgentPortStore;
import com.zendeno.integrations.idea.util.MessageBundle;
import com.zendeno.integrations.util.ZendeNoLocator;

public class ProfilerRunner extends AbstractProfilingRunner<ProfilerRunSettings> {

    // Masked message key and agent options, unmasked once at class load
    private static final String[] STRINGS = {
            decode(""),
            decode("")
    };

    private final AgentPortStore agentSettings;

    public ProfilerRunner(AgentPortStore agentSettings) {

        this.agentSettings = agentSettings;
    }

    @Override
    public ProfilingRunData<?> createRunData() {
        return new ProfilerRunSettings();
    }

    @Override
    public SettingsEditor<ProfilerRunSettings> createEditor() {
        return new RunConfigEditor();
    }

    @Override
    public void validateSettings(RunnerSettings<ProfilerRunSettings> forDebug) throws RuntimeConfigurationException {
        // Reads the raw JVM field rather than calling getState, so validation never triggers the
        // module SDK lookup and judges a blank path as it is.
        if (!ZendeNoLocator.isValidJavaHome(forDebug.getData().JVM)) {
            throw new RuntimeConfigurationException(MessageBundle.message(STRINGS[0]));
        }
    }

    @Override
    public String resolveTemplate(Sdk sdk, ProfilerRunSettings settings, boolean runMode, boolean forWrapper) {
        // getState may look up and store the JVM home before the query runs; the sdk is handed to
        // it but not used there.
        return ProfilerService.getInstance().queryParameters(settings.getState(sdk).getJavaHome(), runMode, forWrapper);
    }

    @Override
    protected String buildAgentOptions(RunnerSettings<ProfilerRunSettings> settings) {
        // The same options string is returned for every configuration; the settings argument is
        // not read.
        return STRINGS[1];
    }

    @Override
    protected int createSessionId(RunnerSettings<ProfilerRunSettings> settings) {
        return agentSettings.getPort();
    }

    @Override
    protected void setSessionId(int sessionId) {
        agentSettings.setPort(sessionId);
    }

    // Each character is XOR-masked with a value that repeats every five positions
    private static String decode(String encoded) {
        // Works on a copy of the characters, so the argument is unchanged, and returns an interned
        // string of equal length. Applying the same cycle twice restores the input, and position 7
        // uses the mask for 7 % 5 = 2.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 126;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 55;
                    break;
                case 3:
                    mask = 22;
                    break;
                default:
                    mask = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
