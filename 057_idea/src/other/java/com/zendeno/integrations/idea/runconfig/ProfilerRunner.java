/*
 * Plugs a profiler into the AbstractZendeNoRunner base as its ProfilerSettings variant. It
 * supplies a fresh settings object and editor, and turns a chosen SDK plus those settings into a
 * launch command by building an SdkConfig and passing its parameters to ProfilerService. The port
 * is read from and written back to the ProfilerContext given at construction, so that context is
 * where the port lives between calls. Agent options are a constant string fixed at class load. The
 * public static toggled flag is read and flipped by ProfilerSettingsEditor.
 */
package com.zendeno.integrations.idea.runconfig;

import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.projectRoots.Sdk;
import com.zendeno.integrations.idea.base.ProfilerService;
import com.zendeno.integrations.idea.settings.ProfilerContext;
import com.zendeno.integrations.idea.runner.AbstractZendeNoRunner;
import com.zendeno.integrations.idea.runner.ProfilingConfig;

public class ProfilerRunner extends AbstractZendeNoRunner<ProfilerSettings> {
    private final ProfilerContext options;
    /**
     * Shared across all instances and read by every ProfilerSettingsEditor method; resetEditorFrom
     * inverts it.
     */
    public static boolean toggled = false;

    private static final String displayName;

    public ProfilerRunner(ProfilerContext options) {
        this.options = options;
    }

    @Override
    public ProfilingConfig<?> createProfilingConfig() {
        return new ProfilerSettings();
    }

    @Override
    public SettingsEditor<ProfilerSettings> createEditor() {
        return new ProfilerSettingsEditor();
    }

    /**
     * Every configuration is accepted: the body is empty, so this never throws
     * RuntimeConfigurationException.
     */
    @Override
    public void checkConfiguration(RunnerSettings<ProfilerSettings> profilerSettingsRunnerSettings) throws RuntimeConfigurationException {
    }

    @Override
    public String buildCommand(Sdk sdk, ProfilerSettings settings, boolean onlyLocal, boolean jdwp) {
        // The settings object builds the SDK-specific config; only its parameters reach
        // ProfilerService, with both flags passed through unchanged.
        SdkConfig config = settings.createConfig(sdk);
        return ProfilerService.getInstance().buildCommand(config.getParameters(), onlyLocal, jdwp);
    }

    @Override
    protected String getAgentOptions(RunnerSettings<ProfilerSettings> brokerSettings) {
        // The settings argument is ignored, so every call returns the same string assigned in the
        // static block.
        return displayName;
    }

    @Override
    protected int getPort(RunnerSettings<ProfilerSettings> brokerSettings) {
        // The port comes from the shared ProfilerContext rather than from the settings, so this
        // returns whatever applyPort last stored there.
        return options.getPort();
    }

    @Override
    protected void applyPort(int port) {
        options.setPort(port);
    }

    static {
        // the value is stored XOR-encoded and decoded once at class load
        char[] chars = "".toCharArray();
        int i = 0;
        // The XOR key cycles through five fixed values, chosen by the character's index modulo 5.
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        displayName = new String(chars).intern();
    }
}
