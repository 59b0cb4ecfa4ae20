/*
 * Holds the project's current call graph and keeps editors and sessions in step with it. Assigning
 * a different graph queues every open text editor for a settings reinit and pushes the graph to
 * each session's call graph handler. Code analysis restarts on every assignment, even an unchanged
 * one. When a daemon run finishes, the selected editor is reinitialized only if it was queued, and
 * it is removed from the queue at that point.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.zendeno.annotations.Marker
import com.zendeno.integrations.idea.SessionManager

@Marker
class GraphManager(val project: Project) : Disposable {

	companion object {
		fun getInstance(project: Project): GraphManager = ServiceManager.getService(project, GraphManager::class.java)
	}

	// editors whose settings are reinitialized once the next daemon run has finished
	private val editors = mutableSetOf<EditorEx>()

	init {
		// Passing this as the connection's parent ties the subscription's lifetime to this
		// service's disposal.
		project.messageBus.connect(this).subscribe(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC, object: DaemonCodeAnalyzer.DaemonListenerAdapter() {
			override fun daemonFinished() {
				ApplicationManager.getApplication().invokeLater {
					when (val editor = FileEditorManager.getInstance(project).selectedTextEditor) {
						is EditorEx -> if (editors.remove(editor)) {
							editor.reinitSettings()
						}
					}
				}
			}
		})
	}

	override fun dispose() {
	}

	var graph: CallGraph? = null
		set(value) {
			val changed = value != field
			field = value
			if (changed) {
				ApplicationManager.getApplication().runReadAction {
					editors += FileEditorManager.getInstance(project)
							.allEditors.filterIsInstance<TextEditor>()
							.map { it.editor }.filterIsInstance<EditorEx>()
				}
				SessionManager.connection.sessions.forEach { it.callGraphHandler().setCallGraph(value) }
			}
			DaemonCodeAnalyzer.getInstance(project).restart()
		}

}
