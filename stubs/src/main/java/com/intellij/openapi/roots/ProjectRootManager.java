// Stand-in for the IDE's project roots, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.WeakHashMap;

public class ProjectRootManager {
    private static final Map<Project, ProjectRootManager> MANAGERS = new WeakHashMap<>();
    private VirtualFile[] contentSourceRoots = new VirtualFile[0];

    public static synchronized ProjectRootManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> new ProjectRootManager());
    }

    public VirtualFile[] getContentSourceRoots() {
        return contentSourceRoots.clone();
    }

    public void setContentSourceRoots(VirtualFile... roots) {
        contentSourceRoots = roots.clone();
    }
}
