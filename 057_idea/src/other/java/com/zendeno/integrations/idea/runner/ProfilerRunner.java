/*
 * A program runner for the profiler executor that patches Java launches and hands each started
 * process to the profiler service. selectHelper picks one of three helpers for each run profile,
 * and configuration data, settings editors, checks, patching and request building are all sent to
 * that helper. doExecute saves documents, patches parameters, starts the process, then submits a
 * profiling request tied to a ProfilerProcessSession before the run tab is shown.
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
import com.zendeno.integrations.idea.base.ProfilerService;
import com.zendeno.integrations.idea.settings.ProfilerRunConfiguration;
import com.zendeno.integrations.idea.ui.Globals;
import com.zendeno.integrations.idea.util.AgentAvailability;
import com.zendeno.integrations.idea.util.CallCounter;
import com.zendeno.integrations.idea.util.ProfilerContext;
import com.zendeno.integrations.idea.util.RunProfileChecks;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ProfilerRunner
        extends JavaPatchableProgramRunner<ProfilingConfig<?>> {

    // Encoded text table, decoded once when the class loads
    private static final String[] STRINGS = decode(new String[]{"", "", "", "", "", ""});

    /**
     * This helper is the fallback chosen when neither RunProfileChecks test matches.
     */
    private final ProfileRunner<?> runConfigHelper;
    private final ProfileRunner<?> settingsHelper;
    private final ProfileRunner<?> globalHelper;

    ProfilerRunner() {
        // The run-config helper and the settings helper get the same context instance, while the
        // global helper is built without one.
        ProfilerContext context = new ProfilerContext();
        this.runConfigHelper = new com.zendeno.integrations.idea.runconfig.ProfilerRunner(context);
        this.settingsHelper = new ProfilerRunConfiguration(context);
        this.globalHelper = new Globals();
    }

    public @NotNull String getRunnerId() {
        return STRINGS[0];
    }

    public boolean canRun(@NotNull String executorId, @NotNull RunProfile runProfile) {
            // The runner accepts only its own executor id. Remote configurations are turned away
            // by the explicit check, even when they are module run profiles.
            return executorId.equals(STRINGS[0]) &&
                    (runProfile instanceof ModuleRunProfile) &&
                    !(runProfile instanceof RemoteConfiguration);
    }

    @Override
    public ProfilingConfig<?> createConfigurationData(ConfigurationInfoProvider settingsProvider) {
        RunProfile runProfile = settingsProvider.getConfiguration();
        // The same helper selection is repeated in patch, checkConfiguration, onProcessStarted and
        // getSettingsEditor, so each of them works with the helper chosen for that profile.
        ProfileRunner<?> runner = this.selectHelper(runProfile);
        return runner.createData();
    }

    public void patch(JavaParameters javaParameters,
                      RunnerSettings runnerSettings,
                      boolean beforeExecution)
            throws ExecutionException {
        // When the agent is not available, the launch fails before any parameter is changed, with
        // a message looked up through CallCounter.getString.
        if (!AgentAvailability.isAvailable())
            throw new ExecutionException(CallCounter.getString(STRINGS[5]));
        ProfileRunner<?> profileRunner = this.selectHelper(runnerSettings.getRunProfile());
        profileRunner.patch(javaParameters, runnerSettings);
    }

    public void checkConfiguration(RunnerSettings runnerSettings,
                                   ConfigurationPerRunnerSettings configurationPerRunnerSettings)
            throws RuntimeConfigurationException {
        RunProfile runProfile = runnerSettings.getRunProfile();
        ProfileRunner<?> runner = this.selectHelper(runProfile);
        runner.checkConfiguration(runnerSettings);
    }

    public void onProcessStarted(RunnerSettings runnerSettings,
                                 ExecutionResult executionResult) {
        // The cast needs the profile to be a RunConfiguration so that its project can be reached.
        RunConfiguration runConfiguration = (RunConfiguration) runnerSettings.getRunProfile();
        Project project = runConfiguration.getProject();
        ProfileRunner<?> profileRunner = this.selectHelper(runnerSettings.getRunProfile());
        // The helper builds the request. The session wraps the process handler so the service can
        // check for termination or destroy the process.
        AbstractProfilingRequest request = profileRunner.createRequest(project, runnerSettings);
        ProfilerService profilerService = ProfilerService.getInstance();
        profilerService.submitRequest(
                request,
                new ProfilerProcessSession(
                        project, executionResult.getProcessHandler()));
    }

    public AnAction[] createActions(ExecutionResult result) {
        // No extra actions are offered, so the loop in doExecute adds nothing to the run tab.
        return AnAction.EMPTY_ARRAY;
    }

    public SettingsEditor<ProfilingConfig<?>> getSettingsEditor(Executor executor,
                                                                            RunConfiguration runConfiguration) {
        ProfileRunner<?> profileRunner = this.selectHelper(runConfiguration);
        return (SettingsEditor<ProfilingConfig<?>>) profileRunner.createSettingsEditor();
    }

    protected @Nullable RunContentDescriptor doExecute(Project project,
                                                                  Executor executor,
                                                                  RunProfileState runProfileState,
                                                                  RunContentDescriptor contentToReuse,
                                                                  ExecutionEnvironment executionEnvironment)
            throws ExecutionException {
        int branchFlag = ProfilingConfig.branchFlag;
        // Saving first writes unsaved editor changes to disk before the process is started.
        FileDocumentManager.getInstance().saveAllDocuments();
        ExecutionResult executionResult;
        if (runProfileState instanceof JavaCommandLine){
            // Patching has to happen before execute so that the helper's options are part of the
            // command line. The call passes true for beforeExecution.
            this.patch(((JavaCommandLine) runProfileState).getJavaParameters(), runProfileState.getRunnerSettings(), true);
            // The proxy is created from the command line before launch and attached to the process
            // handler afterwards, but only when both the proxy and the result exist.
            ProcessProxy processProxy = ProcessProxyFactory.getInstance().createCommandLineProxy((JavaCommandLine) runProfileState);
            executionResult = runProfileState.execute(executor, this);
            if (processProxy != null && executionResult != null){
                processProxy.attach(executionResult.getProcessHandler());
            }
            if (branchFlag != 0) {
                executionResult = runProfileState.execute(executor, this);
            }
        } else {
            // Profile states that are not a Java command line run without patching and without a
            // proxy.
            executionResult = runProfileState.execute(executor, this);
        }
        // When execute returns null, no request is submitted and no tab is shown; the method
        // returns null.
        if (executionResult != null) {
            // The profiling request is submitted before the run content is built, using the
            // environment's runner settings.
            this.onProcessStarted(executionEnvironment.getRunnerSettings(), executionResult);
            RunContentBuilder contentBuilder = new RunContentBuilder(project, this, executor);
            contentBuilder.setExecutionResult(executionResult);
            contentBuilder.setEnvironment(executionEnvironment);
            AnAction[] anActions = this.createActions(contentBuilder.getExecutionResult());
            for (AnAction action : anActions) {
                if (branchFlag != 0)
                    break;
                contentBuilder.addAction(action);
            }
            // The run tab may replace contentToReuse instead of opening a new one.
            return contentBuilder.showRunContent(contentToReuse);
        }
        return null;
    }

    /**
     * usesGlobalHelper is tested before usesSettingsHelper, so a profile that matches both tests
     * gets globalHelper. The result is never null, because the last branch falls back to
     * runConfigHelper and all three fields are set in the constructor.
     */
    private @NotNull ProfileRunner<?> selectHelper(RunProfile runProfile) {
        int branchFlag = ProfilingConfig.branchFlag;
        ProfileRunner<?> helper = null;
        if (RunProfileChecks.usesGlobalHelper(runProfile) && branchFlag == 0) {
            helper = globalHelper;
        } else {
            if (RunProfileChecks.usesSettingsHelper(runProfile) && branchFlag == 0) {
                helper = settingsHelper;
            } else {
                helper = runConfigHelper;
            }
        }
        return helper;
    }

    // Reverses the per-character XOR applied to the string table
    private static String[] decode(String[] encoded) {
        // The decoding scheme matches the executor's, with its own five keys; each string restarts
        // at the first key.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] = (char) (chars[position] ^ keyAt(position));
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * For example, position 8 gives 8 % 5 = 3, so the key is 120, and position 4 falls to the
     * default key 65.
     */
    private static int keyAt(int position) {
        switch (position % 5) {
            case 0:
                return 43;
            case 1:
                return 8;
            case 2:
                return 109;
            case 3:
                return 120;
            default:
                return 65;
        }
    }
}
