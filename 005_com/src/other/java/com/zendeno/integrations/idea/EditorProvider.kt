/*
 * Supplies the IDE editor for files of ZendeNoFileType. Each accepted file gets a new
 * ZendeNoFileEditor that hides the platform's default editor, and editors are released through
 * Disposer. No per-editor state is persisted.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.zendeno.annotations.Marker
import org.jdom.Element

@Marker
class EditorProvider : FileEditorProvider {

    /**
     * Only files of ZendeNoFileType open in this editor.
     */
    override fun accept(project: Project, file: VirtualFile) = file.fileType is ZendeNoFileType

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        return ZendeNoFileEditor(project, file)
    }

    override fun disposeEditor(editor: FileEditor) {
        Disposer.dispose(editor)
    }

    /**
     * Every read yields the shared empty state and writeState stores nothing, so reopening a file
     * never restores an earlier view state.
     */
    override fun readState(sourceElement: Element, project: Project, file: VirtualFile): FileEditorState {
        return FileEditorState.INSTANCE
    }

    override fun writeState(state: FileEditorState, project: Project, targetElement: Element) {
    }

    override fun getEditorTypeId() = "ZendeNo"

    /**
     * With HIDE_DEFAULT_EDITOR, the platform's own editor tab is not shown for these files.
     */
    override fun getPolicy() = FileEditorPolicy.HIDE_DEFAULT_EDITOR

}
