// Stand-in for the IDE's open editor registry, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileEditorManager {
    private static final Map<Project, FileEditorManager> MANAGERS = new WeakHashMap<>();
    private static final List<FileEditorProvider> PROVIDERS = new CopyOnWriteArrayList<>();
    private final Project project;
    private final Map<VirtualFile, List<FileEditor>> open = new LinkedHashMap<>();

    private FileEditorManager(Project project) {
        this.project = project;
    }

    public static synchronized FileEditorManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, FileEditorManager::new);
    }

    public static void registerProvider(FileEditorProvider provider) {
        PROVIDERS.add(provider);
    }

    public synchronized FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
        List<FileEditor> editors = new ArrayList<>();
        for (FileEditorProvider provider : PROVIDERS) {
            if (provider.accept(project, file)) {
                editors.add(provider.createEditor(project, file));
            }
        }
        open.put(file, editors);
        for (FileEditor editor : editors) {
            editor.selectNotify();
        }
        return editors.toArray(new FileEditor[0]);
    }

    private VirtualFile selectedFile;
    private int selectedLine = -1;

    /** Opens the file as {@link #openFile} does and puts the caret on the (0-based) line. */
    public synchronized FileEditor[] openFileAtLine(VirtualFile file, int line) {
        FileEditor[] editors = openFile(file, true);
        selectedFile = file;
        selectedLine = line;
        return editors;
    }

    public synchronized VirtualFile getSelectedFile() {
        return selectedFile;
    }

    /** The (0-based) caret line of the file opened at a line last, -1 before that. */
    public synchronized int getSelectedLine() {
        return selectedLine;
    }

    public synchronized FileEditor[] getEditors(VirtualFile file) {
        List<FileEditor> editors = open.get(file);
        return editors == null ? new FileEditor[0] : editors.toArray(new FileEditor[0]);
    }

    public synchronized void closeFile(VirtualFile file) {
        List<FileEditor> editors = open.remove(file);
        if (editors != null) {
            for (FileEditor editor : editors) {
                editor.dispose();
            }
        }
    }

    public synchronized VirtualFile[] getOpenFiles() {
        return open.keySet().toArray(new VirtualFile[0]);
    }

    public synchronized FileEditor[] getAllEditors() {
        List<FileEditor> editors = new ArrayList<>();
        for (List<FileEditor> fileEditors : open.values()) {
            editors.addAll(fileEditors);
        }
        return editors.toArray(new FileEditor[0]);
    }

    /** The editor of the file opened last, if it is a text editor. */
    public synchronized Editor getSelectedTextEditor() {
        Editor selected = null;
        for (List<FileEditor> fileEditors : open.values()) {
            for (FileEditor editor : fileEditors) {
                if (editor instanceof TextEditor) {
                    selected = ((TextEditor) editor).getEditor();
                }
            }
        }
        return selected;
    }
}
