// Stand-in for the IDE's runner that changes the JVM parameters of a run, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

public abstract class JavaPatchableProgramRunner<T> implements ProgramRunner {
    public T createConfigurationData(ConfigurationInfoProvider settingsProvider) {
        return null;
    }

    public abstract void patch(JavaParameters javaParameters, RunnerSettings settings, boolean beforeExecution)
            throws ExecutionException;

    public void checkConfiguration(RunnerSettings settings, ConfigurationPerRunnerSettings configurationPerRunnerSettings)
            throws RuntimeConfigurationException {
    }

    public void onProcessStarted(RunnerSettings settings, ExecutionResult executionResult) {
    }

    public AnAction[] createActions(ExecutionResult executionResult) {
        return AnAction.EMPTY_ARRAY;
    }

    public SettingsEditor<T> getSettingsEditor(Executor executor, RunConfiguration configuration) {
        return null;
    }

    protected abstract RunContentDescriptor doExecute(Project project, Executor executor, RunProfileState state,
            RunContentDescriptor contentToReuse, ExecutionEnvironment env) throws ExecutionException;
}
