/*
 * Binds a profiler session to one launched process. The base class gets the current time in
 * milliseconds as a string id, together with the project, and destroy and termination checks are
 * passed straight to the process handler.
 */
package com.zendeno.integrations.idea.runner;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.zendeno.integrations.idea.base.AbstractProcessSession;

import org.jetbrains.annotations.NotNull;

class ProfilerProcessSession extends AbstractProcessSession {
    private final ProcessHandler processHandler;

    ProfilerProcessSession(@NotNull Project project, @NotNull ProcessHandler processHandler) {
        super(String.valueOf(System.currentTimeMillis()), project);
        this.processHandler = processHandler;
    }

    @Override
    protected void destroyProcess() {
        this.processHandler.destroyProcess();
    }

    @Override
    protected boolean isProcessTerminated() {
        return this.processHandler.isProcessTerminated();
    }
}
