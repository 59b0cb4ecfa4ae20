/*
 * Provides a file editor for snapshot files that shows only a centred hint label instead of the
 * file content. On its first selection, it closes the file and passes it to loadSnapshot. The
 * other FileEditor methods report a fixed editor that is never modified, is always valid, and has
 * no state, location, highlighter or user data; added listeners are ignored. The notified flag is
 * the only mutable state.
 */
package com.zendeno.integrations.idea

import com.intellij.codeHighlighting.BackgroundEditorHighlighter
import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorLocation
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.awt.EventQueue
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

/**
 * Placeholder editor for snapshot files: it shows a hint and hands the file to the ZendeNo tool
 * window on first selection.
 */
internal class SnapshotFileEditor(val project: Project, private val snapshotFile: VirtualFile) : FileEditor {
    /**
     * Set as soon as the first selection has been scheduled, so that later selectNotify calls do
     * nothing.
     */
    private var notified: Boolean = false

    fun createPanel(): JPanel {
        val panel = JPanel()
        // With push on both sides of the single column and row, the label is centred horizontally
        // and vertically.
        panel.layout = MigLayout("", "push[]push", "push[]push")
        panel.add(JLabel("Please use the ZendeNo tool window"))
        return panel
    }

    override fun getComponent(): JComponent? {
        // Each call builds a new panel; no panel is cached.
        return createPanel()
    }

    override fun getPreferredFocusedComponent(): JComponent? {
        return null
    }

    override fun getName(): String {
        return "ZendeNo"
    }

    override fun getState(level: FileEditorStateLevel): FileEditorState {
        return FileEditorState.INSTANCE
    }

    override fun setState(state: FileEditorState) {

    }

    override fun isModified(): Boolean {
        return false
    }

    override fun isValid(): Boolean {
        return true
    }

    override fun deselectNotify() {

    }

    override fun addPropertyChangeListener(listener: PropertyChangeListener) {

    }

    override fun removePropertyChangeListener(listener: PropertyChangeListener) {

    }

    override fun getBackgroundHighlighter(): BackgroundEditorHighlighter? {
        return null
    }

    override fun getCurrentLocation(): FileEditorLocation? {
        return null
    }

    override fun getStructureViewBuilder(): StructureViewBuilder? {
        return null
    }

    override fun <T> getUserData(key: Key<T>): T? {
        return null
    }

    override fun <T> putUserData(key: Key<T>, value: T?) {

    }

    override fun dispose() {

    }

    override fun selectNotify() {
        // handled only on the first selection, deferred to a later event
        if (!notified) {
            ApplicationManager.getApplication().invokeLater(Runnable {
                val manager = FileEditorManager.getInstance(project)
                // if the snapshot file is open in exactly one editor, close it

                val openedEditors = manager.getEditors(snapshotFile)

                // If the file is open in more than one editor, it stays open.
                if (openedEditors.size == 1) {
                    manager.closeFile(snapshotFile)
                }

                // If ensureExecutable returns false, the file may already be closed but nothing is
                // loaded.
                if (ensureExecutable(project)) {
                    // The load is queued again on the AWT event queue, so it runs after the close
                    // above.
                    EventQueue.invokeLater {
                        val file = VfsUtilCore.virtualToIoFile(snapshotFile)

                        loadSnapshot(file, project)
                    }
                }
            }, ModalityState.defaultModalityState())
            // The flag is set right after scheduling, before the deferred work runs, so a repeated
            // selection in between schedules nothing more.
            notified = true
        }
    }
}
