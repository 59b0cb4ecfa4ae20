/*
 * Per-project service that holds the current AppliedGraph. Assigning a graph records the open text
 * editors and pushes the graph to every session viewer. It then restarts code analysis. When the
 * daemon finishes, the selected editor gets its settings reinitialized if it was recorded. The
 * listener's connection is tied to this Disposable, so it ends when the service is disposed.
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
import com.zendeno.annotations.Instrumented
import com.zendeno.integrations.idea.SessionManager

@Instrumented
class GraphManager(val project: Project) : Disposable {
  companion object {
    fun getInstance(project: Project): GraphManager = ServiceManager.getService(project, GraphManager::class.java)
  }

  // Editors whose settings are reinitialized once the daemon has finished on them
  private var editors = mutableSetOf<EditorEx>()

  var graph: AppliedGraph? = null
    set(value) {
      val changed = value != field
      field = value
      // Editor capture and the viewer update run only when the value really differs.
      if (changed) {
        ApplicationManager.getApplication().runReadAction {
          FileEditorManager.getInstance(project).allEditors.filterIsInstance(TextEditor::class.java)
            .map { it.editor }.forEach {
              if (it is EditorEx) {
                editors.add(it)
              }
            }
        }

        SessionManager.getInstance().allSessions.forEach {
          it.viewer.graph = value
        }
      }
      // Runs on every assignment, so setting the same graph again still restarts analysis.
      DaemonCodeAnalyzer.getInstance(project).restart()
    }

  init {
    project.messageBus.connect(this)
      .subscribe(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC, object : DaemonCodeAnalyzer.DaemonListenerAdapter() {
        override fun daemonFinished() {
          ApplicationManager.getApplication().invokeLater {
            val editor = FileEditorManager.getInstance(project).selectedTextEditor

            // remove is false for editors that were never recorded or were already handled. So
            // each recorded editor is reinitialized at most once per graph change.
            if (editor is EditorEx && editors.remove(editor)) {
              editor.reinitSettings()
            }
          }
        }
      })
  }

  override fun dispose() {}
}
