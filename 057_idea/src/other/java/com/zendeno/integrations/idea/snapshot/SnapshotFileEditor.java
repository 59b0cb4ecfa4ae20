/*
 * Implements a minimal IntelliJ file editor that shows an empty panel, keeps no state and never
 * reports changes. Its only work happens on first selection, when it queues an EditorInitTask on
 * the AWT event queue. Each method that takes a @NotNull argument throws IllegalArgumentException
 * on null and otherwise ignores the argument, so listeners, state and user data are dropped.
 * Static accessors hand the file and project to same-package code that holds only the editor
 * instance.
 */
package com.zendeno.integrations.idea.snapshot;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SnapshotFileEditor implements FileEditor {
    private final Project project;
    private final VirtualFile file;
    /**
     * Set once the init task has been queued, so selecting the tab again never queues a second
     * one.
     */
    private boolean loaded;

    SnapshotFileEditor(Project project, VirtualFile file) {
        this.project = project;
        this.file = file;
    }

    @NotNull
    public JComponent getComponent() {
        // A new empty panel is created on every call, so no component is kept or reused between
        // calls.
        JPanel panel = new JPanel()  ;
        if (panel == null) {
            throw new IllegalStateException(strings[9])  ;
        }
        return panel;
    }

    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    @NotNull
    public String getName() {
        String name = strings[0]
        ;
        if (name == null) {
            throw new IllegalStateException(strings[1])  ;
        }
        return name;
    }

    @NotNull
    public FileEditorState getState(@NotNull FileEditorStateLevel level) {
        if (level == null) {
            throw new IllegalArgumentException(strings[3])  ;
        }
        // Every level gets the shared stateless INSTANCE, so nothing is saved or restored.
        FileEditorState state = FileEditorState.INSTANCE;
        if (state == null) {
            throw new IllegalStateException(strings[2])  ;
        }
        return state;
    }

    /**
     * The incoming state is checked for null and then discarded, which matches getState.
     */
    public void setState(@NotNull FileEditorState state) {
        if (state == null)
            throw new IllegalArgumentException(strings[6])  ;
    }

    public boolean isModified() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    public void selectNotify() {
        if (!this.loaded) {
            // invokeLater queues the task instead of running it inside this call, and loaded is
            // set right after it. This means one editor queues at most one task, however often it
            // is selected.
            EventQueue.invokeLater(new EditorInitTask(this));
            this.loaded = true;
        }
    }

    public void deselectNotify() {
    }

    /**
     * No listener is stored; isModified and isValid return constants, so there is nothing to
     * announce.
     */
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
        if (listener == null)
            throw new IllegalArgumentException(strings[7])  ;
    }

    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
        if (listener == null)
            throw new IllegalArgumentException(strings[5])  ;
    }

    @Nullable
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Nullable
    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    @Nullable
    public StructureViewBuilder getStructureViewBuilder() {
        return null;
    }

    @Nullable
    public <T> T getUserData(@NotNull Key<T> key) {
        // User data is never stored: putUserData drops the value, and this returns null for any
        // non-null key.
        if (key == null) {
            throw new IllegalArgumentException(strings[8])  ;
        }

        return null;
    }

    public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
        if (key == null) {
            throw new IllegalArgumentException(strings[4])  ;
        }
    }

    public void dispose() {
    }

    /**
     * Static accessors let same-package code that receives only the editor instance read its file
     * and project.
     */
    static VirtualFile getFile(SnapshotFileEditor editor) {
        return editor.file;
    }

    static Project getProject(SnapshotFileEditor editor) {
        return editor.project;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // This key cycle (30, 3, 91, 66, 62) differs from the dialog's. For example, index 6
            // gives 6 % 5 = 1, so key 3 is used.
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Entry 0 is the editor name; the other entries are the exception messages used for null
     * arguments or results.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };
}
