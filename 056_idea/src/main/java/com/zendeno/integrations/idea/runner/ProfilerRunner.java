/*
 * Runs Java configurations under the profiler executor and delegates every configuration-specific
 * step to one of three hooks. The hooks cover application-server, remote and local profiles. For
 * each run it saves open documents, patches the Java parameters through the chosen hook, and
 * starts the process. It then sends a profiling request tied to the process handler and shows the
 * run content. Every settings, validation, data and editor call goes through selectHandler, so a
 * profile is always handled by the hook chosen by the same rules.
 */
package com.zendeno.integrations.idea.runner;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.JavaCommandLine;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.JavaPatchableProgramRunner;
import com.intellij.execution.runners.ProcessProxy;
import com.intellij.execution.runners.ProcessProxyFactory;
import com.intellij.execution.runners.RunContentBuilder;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.zendeno.integrations.idea.settings.AppServerProfilingSupport;
import com.zendeno.integrations.idea.base.ProfilerService;
import com.zendeno.integrations.idea.settings.RemoteRunnerHook;
import com.zendeno.integrations.idea.util.AgentPortStore;
import com.zendeno.integrations.idea.util.ExecutableChooser;
import com.zendeno.integrations.idea.util.MessageBundle;
import com.zendeno.integrations.idea.util.RunProfileChecks;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ProfilerRunner extends JavaPatchableProgramRunner<ProfilingRunData<?>> {

    /**
     * The three hooks are created once in the constructor and reused for every run.
     */
    private final RunnerHook<?> localHandler;
    private final RunnerHook<?> remoteHandler;
    private final RunnerHook<?> appServerHandler;

    /**
     * Index 2 is both the runner id and the executor id that canRun accepts. Index 4 is the bundle
     * key for the missing-executable error.
     */
    private static final String[] TEXTS;

    static {
        final String[] encoded = {"", "", "", "", "", ""};
        TEXTS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            TEXTS[i] = decode(encoded[i]);
        }
    }

    /** Reverses the XOR scrambling applied to the string constants. */
    private static String decode(String text) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // Same position-cycled scheme as the executor's table, but with its own set of keys.
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ProfilerRunner() {
        // The local and remote hooks share one AgentPortStore, so port state recorded by one is
        // visible to the other.
        final AgentPortStore agentPortStore = new AgentPortStore();
        localHandler = new com.zendeno.integrations.idea.runconfig.ProfilerRunner(agentPortStore);
        remoteHandler = new RemoteRunnerHook(agentPortStore);
        appServerHandler = new AppServerProfilingSupport();
    }

    @NotNull
    public String getRunnerId() {
        return TEXTS[2];
    }

    public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
        // Runs only for the matching executor id, and only for module-based profiles that are not
        // RemoteConfiguration instances.
        return executorId.equals(TEXTS[2])
                && (profile instanceof ModuleRunProfile && !(profile instanceof RemoteConfiguration));
    }

    @Override
    public ProfilingRunData<?> createConfigurationData(ConfigurationInfoProvider settings) {
        // The settings data type is whatever the selected hook creates, which is why the runner is
        // generic over ProfilingRunData<?>.
        return selectHandler(settings.getConfiguration()).createRunData();
    }

    @Override
    public void patch(JavaParameters javaParameters, RunnerSettings settings, boolean allowCheckpoints) throws ExecutionException {
        // Fails before the parameters are touched, so no half-patched command line is ever
        // launched without an available executable.
        if (!ExecutableChooser.isExecutableAvailable()) {
            throw new ExecutionException(MessageBundle.message(TEXTS[4]));
        }
        selectHandler(settings.getRunProfile()).configureParameters(javaParameters, settings);
    }

    @Override
    public void checkConfiguration(RunnerSettings settings, ConfigurationPerRunnerSettings configurationPerRunnerSettings) throws RuntimeConfigurationException {
        selectHandler(settings.getRunProfile()).validateSettings(settings);
    }

    @Override
    public void onProcessStarted(RunnerSettings settings, ExecutionResult result) {
        // Assumes the run profile is a RunConfiguration; the cast fails for any other profile
        // type.
        final Project project = ((RunConfiguration) settings.getRunProfile()).getProject();
        final AbstractProfilingRequest request = selectHandler(settings.getRunProfile())
                .createRequest(project, settings);
        // The session receives the process handler, so the profiler side can end the process
        // through ProcessBoundSession.execute.
        ProfilerService.getInstance().sendRequest(request, new ProcessBoundSession(project, result.getProcessHandler()));
    }

    @Override
    public AnAction[] createActions(ExecutionResult result) {
        // With an empty array, the action loop in doExecute adds nothing to the run content.
        return AnAction.EMPTY_ARRAY;
    }

    @Override
    public SettingsEditor<ProfilingRunData<?>> getSettingsEditor(Executor executor, RunConfiguration configuration) {
        // Unchecked cast: the hook's editor is treated as editing the generic run data type.
        return (SettingsEditor<ProfilingRunData<?>>) selectHandler(configuration).createEditor();
    }

    @Nullable
    @Override
    protected RunContentDescriptor doExecute(Project project, Executor executor, RunProfileState state, RunContentDescriptor contentToReuse, ExecutionEnvironment environment) throws ExecutionException {
        // The flag is read once into a local, so every later check in this method sees the same
        // value.
        final int checkpointRetry = ProfilingRunData.checkpointRetry;
        // Saves documents before launch so the started process works on the saved state of the
        // files.
        FileDocumentManager.getInstance().saveAllDocuments();

        ExecutionResult result;
        if (state instanceof JavaCommandLine) {
            final RunnerSettings runnerSettings = state.getRunnerSettings();
            //noinspection unchecked
            patch(((JavaCommandLine) state).getJavaParameters(), runnerSettings, true);
            // The proxy is built from the command line before execution and attached to the
            // process only when both the proxy and the result exist.
            final ProcessProxy proxy = ProcessProxyFactory.getInstance().createCommandLineProxy((JavaCommandLine) state);
            result = state.execute(executor, this);
            if (proxy != null && result != null) {
                proxy.attach(result.getProcessHandler());
            }
            if (checkpointRetry != 0) {
                result = state.execute(executor, this);
            }
        }
        else {
            // States that are not Java command lines are executed unpatched.
            result = state.execute(executor, this);
        }

        if (result != null) {
            // Uses the environment's runner settings, not those of the state, to build and send
            // the profiling request.
            onProcessStarted(environment.getRunnerSettings(), result);
            final RunContentBuilder contentBuilder = new RunContentBuilder(project, this, executor);
            contentBuilder.setExecutionResult(result);
            contentBuilder.setEnvironment(environment);

            for (AnAction action : createActions(contentBuilder.getExecutionResult())) {
                if (checkpointRetry != 0) break;
                contentBuilder.addAction(action);
                if (checkpointRetry != 0) break;
            }

            // Passing contentToReuse lets the IDE replace an earlier run tab instead of opening a
            // new one.
            return contentBuilder.showRunContent(contentToReuse);
        }
        // Null tells the IDE that nothing was started.
        return null;
    }

    @NotNull
    private RunnerHook<?> selectHandler(RunProfile profile) {
        final int checkpointRetry = ProfilingRunData.checkpointRetry;
        final RunnerHook<?> runnerHook;
        // Checks run in order, so a profile matching both the app-server and remote tests goes to
        // the app-server hook. Anything else falls to the local hook, and so does every profile
        // whenever checkpointRetry is nonzero.
        if (RunProfileChecks.isAppServerProfile(profile) && checkpointRetry == 0) {
            runnerHook = appServerHandler;
        }
        else if (RunProfileChecks.isRemoteProfile(profile) && checkpointRetry == 0) {
            runnerHook = remoteHandler;
        }
        else {
            runnerHook = localHandler;
        }
        return runnerHook;
    }
}
