package com.zendeno.integrations.idea.graph

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project

/**
 * Project service holding the method node index of the call graph shown in the source code; fetch it through
 * getInstance rather than constructing it.
 */
class GraphManager(val project: Project) : Disposable {
    companion object {
        @JvmStatic
        fun getInstance(project: Project): GraphManager = ServiceManager.getService(project, GraphManager::class.java)
    }

    // Editors whose settings are reinitialized once the daemon has finished on them
    internal val editorsToReset = mutableSetOf<EditorEx>()

    var index: MethodNodeIndex? = null
        set(value) {
            val changed = value != field
            field = value
            if (changed) {
                // Every open text editor is queued for a settings refresh, so its line markers show the new index.
                ApplicationManager.getApplication().runReadAction {
                    FileEditorManager.getInstance(project).allEditors.filterIsInstance<TextEditor>()
                        .map { it.editor }.filterIsInstance<EditorEx>().forEach { editorsToReset.add(it) }
                }
            }
            DaemonCodeAnalyzer.getInstance(project).restart()
        }

    init {
        // The subscription ends when the service is disposed.
        project.messageBus.connect(this).subscribe(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC, GraphManagerClosure(this))
    }

    override fun dispose() {}
}
