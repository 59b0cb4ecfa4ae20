// Stand-in for the IDE's tool window registry, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> MANAGERS = new WeakHashMap<>();
    private final Map<String, ToolWindow> windows = new ConcurrentHashMap<>();

    public static synchronized ToolWindowManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> new ToolWindowManager());
    }

    public ToolWindow getToolWindow(String id) {
        return windows.computeIfAbsent(id, ToolWindow::new);
    }

    public void unregisterToolWindow(String id) {
        windows.remove(id);
    }
}
