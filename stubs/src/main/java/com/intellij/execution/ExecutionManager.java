// Stand-in for the IDE's execution manager, which only the IntelliJ IDEA host supplies.
package com.intellij.execution;

import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;

public class ExecutionManager {
    private static final Map<Project, ExecutionManager> MANAGERS = new WeakHashMap<>();
    private final RunContentManager contentManager = new RunContentManager();

    public static synchronized ExecutionManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> new ExecutionManager());
    }

    public RunContentManager getContentManager() {
        return contentManager;
    }
}
