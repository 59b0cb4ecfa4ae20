// Stand-in for the IDE's link that opens a file at a line, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.filters;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileHyperlinkInfo {
    private final Project project;
    private final VirtualFile file;
    private final int line;

    public OpenFileHyperlinkInfo(Project project, VirtualFile file, int line) {
        this.project = project;
        this.file = file;
        this.line = line;
    }

    /** Opens the file in the editor with the caret on the (0-based) line. */
    public void navigate(Project project) {
        FileEditorManager.getInstance(project).openFileAtLine(file, line);
    }
}
