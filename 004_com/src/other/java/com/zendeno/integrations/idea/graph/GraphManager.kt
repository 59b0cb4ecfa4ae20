/*
 * Holds the project's current applied graph and keeps editors and sessions in step with it.
 * Assigning a different graph records every open text editor, hands the graph to each session's
 * frontend handler, and restarts code analysis. When analysis finishes, the selected editor has
 * its settings reinitialized if it was recorded, and is then dropped from the set. Each recorded
 * editor is therefore refreshed at most once per recording.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.zendeno.annotation.IntegrationTag
import com.zendeno.integrations.idea.SessionManager

@IntegrationTag
class GraphManager(val project: Project) : Disposable {

    // Editors whose settings get reinitialized once the daemon has finished after a graph change
    private var openEditors: MutableSet<EditorEx> = LinkedHashSet()

    var graph: AppliedGraph? = null
        set(value) {
            // Compared with the AppliedGraph's own equals. An equal graph skips editor collection
            // and session updates, but the daemon still restarts below.
            val graphChanged = value != field
            field = value
            if (graphChanged) {
                // The editor list is read inside a read action. Editors already in the set stay
                // there, since the LinkedHashSet ignores duplicates.
                ApplicationManager.getApplication().runReadAction {
                    val codeEditors = FileEditorManager.getInstance(project).allEditors.filterIsInstance<TextEditor>().map { it.editor }
                    openEditors.addAll((codeEditors.filterIsInstance<EditorEx>()))
                }
                SessionManager.getBridge().sessionValues.forEach {
                    it.frontendHandler.setGraph(value)
                }
            }
            DaemonCodeAnalyzer.getInstance(project).restart()
        }

    init {
        // Connecting with this service as the parent disposable ends the subscription when the
        // service is disposed.
        project.messageBus.connect(this).subscribe(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC, object : DaemonCodeAnalyzer.DaemonListener {
            override fun daemonStarting(fileEditors: MutableCollection<out FileEditor>) = Unit
            override fun daemonCancelEventOccurred(reason: String) = Unit
            override fun daemonFinished() {
                // The refresh is deferred to the event dispatch thread instead of running inside
                // the listener callback.
                ApplicationManager.getApplication().invokeLater {
                    val ex = FileEditorManager.getInstance(project).selectedTextEditor
                    // Only the selected editor is checked. Other recorded editors wait in the set
                    // until a later daemon run finishes while they are selected.
                    if (ex is EditorEx && openEditors.remove(ex)) {
                        ex.reinitSettings()
                    }
                }
            }
        })
    }

    override fun dispose() = Unit

    companion object {
        fun getInstance(project: Project): GraphManager = ServiceManager.getService(project, GraphManager::class.java)
    }
}
