/*
 * Opens files whose type is SnapshotFileType in a SnapshotFileEditor and hides the platform's
 * default editor for them. Editors are disposed through Disposer, and no per-file editor state is
 * saved or restored.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.zendeno.annotations.PluginComponent
import org.jdom.Element

@PluginComponent
class EditorProvider : FileEditorProvider {

    override fun accept(project: Project, file: VirtualFile) = file.fileType is SnapshotFileType

    override fun createEditor(project: Project, file: VirtualFile): FileEditor = SnapshotFileEditor(project, file)

    override fun disposeEditor(editor: FileEditor) {
        // Every editor created here must implement Disposable, or this cast throws.
        Disposer.dispose(editor as Disposable)
    }

    /**
     * Returns the shared empty state, which matches writeState writing nothing.
     */
    override fun readState(sourceElement: Element, project: Project, file: VirtualFile): FileEditorState = FileEditorState.INSTANCE

    override fun writeState(state: FileEditorState, project: Project, targetElement: Element) {
    }

    override fun getEditorTypeId() = "ZendeNo"

    override fun getPolicy() = FileEditorPolicy.HIDE_DEFAULT_EDITOR

}
