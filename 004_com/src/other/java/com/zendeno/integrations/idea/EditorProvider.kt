/*
 * Opens files of ZendeNoFileType in a ProfilerFileEditor and hides the platform's default editor
 * for them. Editor state is never persisted: readState always returns the shared
 * FileEditorState.INSTANCE, and writeState does nothing.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.zendeno.annotations.IntegrationTag
import org.jdom.Element

@IntegrationTag
class EditorProvider : FileEditorProvider {
    override fun accept(project: Project, file: VirtualFile) = file.fileType is ZendeNoFileType

    override fun createEditor(project: Project, file: VirtualFile): FileEditor = ProfilerFileEditor(project, file)

    override fun disposeEditor(editor: FileEditor) {
        // Disposer releases the editor along with any child disposables registered under it.
        Disposer.dispose(editor)
    }

    override fun getEditorTypeId() = "ZendeNo"

    override fun readState(sourceElement: Element, project: Project, file: VirtualFile): FileEditorState = FileEditorState.INSTANCE

    override fun getPolicy() = FileEditorPolicy.HIDE_DEFAULT_EDITOR

    override fun writeState(state: FileEditorState, project: Project, targetElement: Element) {
    }
}
