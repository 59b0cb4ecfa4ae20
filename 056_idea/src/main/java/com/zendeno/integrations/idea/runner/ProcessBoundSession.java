/*
 * Binds a profiling session to one launched process: it is created with the current time in
 * milliseconds as its identifier, its execute step destroys the bound process, and its
 * availability check reports whether that process has already terminated.
 */
package com.zendeno.integrations.idea.runner;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.zendeno.integrations.idea.base.ProfilingSession;

import org.jetbrains.annotations.NotNull;

class ProcessBoundSession extends ProfilingSession {

    private final ProcessHandler processHandler;

    ProcessBoundSession(@NotNull Project project, @NotNull ProcessHandler processHandler) {
        super(String.valueOf(System.currentTimeMillis()), project);
        this.processHandler = processHandler;
    }

    @Override
    protected void execute() {
        processHandler.destroyProcess();
    }

    @Override
    protected boolean isAvailable() {
        return processHandler.isProcessTerminated();
    }
}
