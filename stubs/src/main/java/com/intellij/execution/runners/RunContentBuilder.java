// Stand-in for the IDE's builder of the run tool window content, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class RunContentBuilder {
    private final Project project;
    private final ProgramRunner runner;
    private final Executor executor;
    private final List<AnAction> actions = new ArrayList<>();
    private ExecutionResult executionResult;
    private ExecutionEnvironment environment;

    public RunContentBuilder(Project project, ProgramRunner runner, Executor executor) {
        this.project = project;
        this.runner = runner;
        this.executor = executor;
    }

    public void setExecutionResult(ExecutionResult executionResult) {
        this.executionResult = executionResult;
    }

    public ExecutionResult getExecutionResult() {
        return executionResult;
    }

    public void setEnvironment(ExecutionEnvironment environment) {
        this.environment = environment;
    }

    public void addAction(AnAction action) {
        actions.add(action);
    }

    /** The host shows the run in its tool window; here the content to reuse is returned. */
    public RunContentDescriptor showRunContent(RunContentDescriptor contentToReuse) {
        return contentToReuse;
    }
}
