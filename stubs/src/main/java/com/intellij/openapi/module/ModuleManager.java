// Stand-in for the IDE's module registry of a project, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;

public class ModuleManager {
    private static final Map<Project, ModuleManager> MANAGERS = new WeakHashMap<>();
    private Module[] modules = new Module[0];

    public static synchronized ModuleManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> new ModuleManager());
    }

    public Module[] getModules() {
        return modules.clone();
    }

    public Module[] getSortedModules() {
        return modules.clone();
    }
}
