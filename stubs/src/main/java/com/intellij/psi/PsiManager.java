// Stand-in for the IDE's access to program structure elements, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class PsiManager {
    private static final Map<Project, PsiManager> MANAGERS = new WeakHashMap<>();
    private final Map<VirtualFile, PsiDirectory> directories = new ConcurrentHashMap<>();

    public static synchronized PsiManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> new PsiManager());
    }

    /** The host registers the directory elements of its source roots. */
    public void addDirectory(PsiDirectory directory) {
        directories.put(directory.getVirtualFile(), directory);
    }

    public PsiDirectory findDirectory(VirtualFile file) {
        return directories.get(file);
    }
}
