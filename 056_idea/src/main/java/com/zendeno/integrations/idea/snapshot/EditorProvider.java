/*
 * Registers an editor for snapshot files with the IDE, so that files whose type is
 * SnapshotFileType open in a SnapshotFileEditor instead of the platform's default editor. No
 * per-file editor state is kept: reading always returns the shared empty state, and writing stores
 * nothing.
 */
package com.zendeno.integrations.idea.snapshot;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.zendeno.integrations.idea.SnapshotFileType;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

class EditorProvider implements FileEditorProvider {
  // Encoded literal, decoded once when the class is loaded.
  private static final String EDITOR_TYPE_ID = decode("");

  /**
   * XORs each character with the key, cycling through its five values, so the sixth character uses
   * the first value again.
   */
  private static String decode(String encoded) {
    int[] key = {88, 56, 67, 48, 49};
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ key[i % key.length]);
    }
    return new String(chars).intern();
  }

  public boolean accept(@NotNull com.intellij.openapi.project.Project project, @NotNull VirtualFile file) {
    return file.getFileType() instanceof SnapshotFileType;
  }

  @NotNull
  public FileEditor createEditor(@NotNull com.intellij.openapi.project.Project project, @NotNull VirtualFile file) {
    return new SnapshotFileEditor(project, file);
  }

  /**
   * Disposes through Disposer, so resources registered under the editor are released along with
   * it.
   */
  public void disposeEditor(@NotNull FileEditor editor) {
    Disposer.dispose(editor);
  }

  @NotNull
  public FileEditorState readState(@NotNull Element element, @NotNull com.intellij.openapi.project.Project project, @NotNull VirtualFile file) {
    return FileEditorState.INSTANCE;
  }

  public void writeState(@NotNull FileEditorState state, @NotNull com.intellij.openapi.project.Project project, @NotNull Element element) {
  }

  @NotNull
  public String getEditorTypeId() {
    return EDITOR_TYPE_ID;
  }

  /**
   * HIDE_DEFAULT_EDITOR keeps the platform from showing its default editor beside this one.
   */
  @NotNull
  public FileEditorPolicy getPolicy() {
    return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
  }
}
