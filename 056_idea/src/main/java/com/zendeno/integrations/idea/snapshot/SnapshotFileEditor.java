/*
 * Implements an IntelliJ file editor for a project file that shows an empty Swing panel, saves no
 * editor state and always reports itself unmodified and valid. The first time the editor is
 * selected it queues a SelectNotifyRunnable on the AWT event queue and passes it this editor. The
 * static fileOf and projectOf accessors give other classes in the package the private file and
 * project. Error messages and the editor name come from a string table built once when the class
 * loads.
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
     * Set on the first selectNotify and never reset by this class, so at most one
     * SelectNotifyRunnable is queued per editor instance.
     */
    private boolean selectNotified;
    /**
     * An indexed table: getName returns entry 7, and each null-argument check takes its message
     * from a different entry.
     */
    private static final String[] STRINGS;

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decodeString(encoded[index]);
        }
        STRINGS = decoded;
    }

    /**
     * XORs each character with a mask that its position picks from a repeating cycle of five
     * values, then interns the result so equal strings share one instance.
     */
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int mask;
            // The position modulo 5 picks the mask. For example, the character at index 7 gives 7
            // % 5 = 2 and is XORed with 88.
            switch (index % 5) {
                case 0:
                    mask = 38;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 9;
                    break;
                default:
                    mask = 42;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    SnapshotFileEditor(Project project, VirtualFile file) {
        this.project = project;
        this.file = file;
    }

    @NotNull
    public JComponent getComponent() {
        try {
            // Builds a new empty panel on each call, so callers never share one component
            // instance.
            JPanel panel = new JPanel();
            if (panel == null) {
                throw new IllegalStateException(STRINGS[9]);
            } else {
                return panel;
            }
        } catch (IllegalStateException exception) {
            throw exception;
        }
    }

    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    @NotNull
    public String getName() {
        try {
            String name = STRINGS[7];
            if (name == null) {
                throw new IllegalStateException(STRINGS[6]);
            } else {
                return name;
            }
        } catch (IllegalStateException exception) {
            throw exception;
        }
    }

    @NotNull
    public FileEditorState getState(@NotNull FileEditorStateLevel level) {
        try {
            // An IllegalArgumentException is not caught by the IllegalStateException handler
            // below, so it reaches the caller.
            if (level == null) {
                throw new IllegalArgumentException(STRINGS[0]);
            }
        } catch (IllegalStateException exception) {
            throw exception;
        }

        try {
            // Returns the platform's shared FileEditorState.INSTANCE whatever the level, so no
            // state specific to this editor is saved or restored.
            FileEditorState state = FileEditorState.INSTANCE;
            if (state == null) {
                throw new IllegalStateException(STRINGS[1]);
            } else {
                return state;
            }
        } catch (IllegalStateException exception) {
            throw exception;
        }
    }

    /**
     * Only checks that the argument is non-null. The state itself is discarded, which matches
     * getState.
     */
    public void setState(@NotNull FileEditorState state) {
        try {
            if (state == null) {
                throw new IllegalArgumentException(STRINGS[8]);
            }
        } catch (IllegalStateException exception) {
            throw exception;
        }
    }

    public boolean isModified() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    public void selectNotify() {
        try {
            if (!selectNotified) {
                // invokeLater runs the runnable later on the event dispatch thread, after this
                // call has returned. The flag is set only after scheduling succeeds, so if
                // scheduling throws, the next selection tries again.
                EventQueue.invokeLater(new SelectNotifyRunnable(this));
                selectNotified = true;
            }
        } catch (IllegalStateException exception) {
            throw exception;
        }
    }

    public void deselectNotify() {
    }

    /**
     * Listeners are checked for null but not stored, so this editor never sends them any property
     * change events.
     */
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
        try {
            if (listener == null) {
                throw new IllegalArgumentException(STRINGS[3]);
            }
        } catch (IllegalStateException exception) {
            throw exception;
        }
    }

    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
        try {
            if (listener == null) {
                throw new IllegalArgumentException(STRINGS[4]);
            }
        } catch (IllegalStateException exception) {
            throw exception;
        }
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

    /**
     * Returns null for every non-null key, because putUserData keeps nothing.
     */
    @Nullable
    public <T> T getUserData(@NotNull Key<T> key) {
        try {
            if (key == null) {
                throw new IllegalArgumentException(STRINGS[2]);
            }
        } catch (IllegalStateException exception) {
            throw exception;
        }

        return null;
    }

    /**
     * The value is dropped, so a later getUserData with the same key still returns null.
     */
    public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
        try {
            if (key == null) {
                throw new IllegalArgumentException(STRINGS[5]);
            }
        } catch (IllegalStateException exception) {
            throw exception;
        }
    }

    /**
     * No resources are held beyond the panels handed out by getComponent, so there is nothing to
     * release here.
     */
    public void dispose() {
    }

    /**
     * Takes the editor as an argument instead of being an instance method. A null editor throws a
     * NullPointerException.
     */
    static VirtualFile fileOf(SnapshotFileEditor editor) {
        return editor.file;
    }

    static Project projectOf(SnapshotFileEditor editor) {
        return editor.project;
    }
}
