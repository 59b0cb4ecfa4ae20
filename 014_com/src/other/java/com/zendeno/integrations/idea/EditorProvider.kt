/*
 * Registers a file editor for ZendeNoFileType files. accept filters by file type and createEditor
 * builds a ZendeNoFileEditor for the project and file. Because the default editor is hidden,
 * matching files open only in this editor.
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
import com.zendeno.annotations.Instrumented
import org.jdom.Element

@Instrumented
class EditorProvider: FileEditorProvider {

    override fun accept(project: Project, file: VirtualFile): Boolean {
        return file.fileType is ZendeNoFileType
    }

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        return ZendeNoFileEditor(project, file)
    }

    override fun getEditorTypeId() = "ZendeNo"

    /**
     * Hiding the default editor means files of this type open only in the ZendeNo editor.
     */
    override fun getPolicy() = FileEditorPolicy.HIDE_DEFAULT_EDITOR

    override fun disposeEditor(editor: FileEditor) {
        // The cast requires every editor passed here to implement Disposable.
        Disposer.dispose(editor as Disposable)
    }

    /**
     * No per-file editor state is restored: reading always returns the shared
     * FileEditorState.INSTANCE.
     */
    override fun readState(sourceElement: Element, project: Project, file: VirtualFile): FileEditorState = FileEditorState.INSTANCE

    /**
     * Writing saves nothing, so the target element is left unchanged.
     */
    override fun writeState(state: FileEditorState, project: Project, targetElement: Element) { }
}
