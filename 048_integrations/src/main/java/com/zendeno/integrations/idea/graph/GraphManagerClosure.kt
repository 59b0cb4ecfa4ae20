package com.zendeno.integrations.idea.graph

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager

class GraphManagerClosure internal constructor(private val graphManager: GraphManager) : DaemonCodeAnalyzer.DaemonListener {
    override fun daemonFinished() {
        // Once the daemon has finished, reinitialize the selected editor if it is still waiting for a reset.
        ApplicationManager.getApplication().invokeLater {
            // get selected editor and possibly reinit settings
            val editor = FileEditorManager.getInstance(graphManager.project).selectedTextEditor as? EditorEx
            // Removing the editor from the pending set before reinitializing means each queued
            // reset runs at most once, even if the daemon finishes again.
            if (editor != null && graphManager.editorsToReset.remove(editor)) {
                editor.reinitSettings()
            }
        }
    }
}
