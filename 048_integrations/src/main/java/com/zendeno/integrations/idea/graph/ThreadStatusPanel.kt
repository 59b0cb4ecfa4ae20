/*
 * Balloon panel where the user picks a thread state and starts a CPU graph calculation for a
 * profiler session. The combo box starts at the session's configured thread state, or at RUNNING
 * when none is set. Proceed hides the balloon, marks the session model as pending and queues a
 * background task. That task requests graph data through the router, and its callback passes the
 * result to the session manager and clears the pending flag. The hyperlink instead opens the
 * method graph view in the frontend window.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.RelativeFont
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.FrontendViewKey
import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.idea.ProfilerSession
import com.zendeno.integrations.idea.SessionManager
import com.zendeno.integrations.idea.util.BalloonPanel
import javax.swing.JButton
import javax.swing.JLabel
import net.miginfocom.swing.MigLayout

class ThreadStatusPanel(val session: ProfilerSession) : BalloonPanel() {

    private val threadStatusBox = ComboBox(ThreadStatus.values())

    init {
        threadStatusBox.selectedItem = session.cpuConfiguration?.threadStatus ?: ThreadStatus.RUNNING
        layout = MigLayout("wrap", "[][grow]")
        add(JLabel("Thread state:"))
        add(threadStatusBox, "growx")
        add(JButton("Proceed").apply {
            addActionListener { startGraphCalculation() }
        }, "skip, align right, wrap unrel")
        add(RelativeFont.TINY.install(HyperlinkLabel().apply {
            setHyperlinkText("For more options, create the graph ", "in ZendeNo", " instead")
            addHyperlinkListener {
                SessionManager.getInstance().showFrontendWindow(session.sessionName, FrontendViewKey.METHOD_GRAPH)
            }
        }), "spanx")
    }

    /**
     * Read inside the background task when the request is built, so it uses the selection at that
     * moment.
     */
    fun getSelectedThreadStatus() = threadStatusBox.selectedItem as ThreadStatus

    private fun startGraphCalculation() {
        balloon?.hide()
        // Set before the task is queued and cleared only in the data callback, so it stays set if
        // the callback never runs.
        session.model.isUpdatePending = true
        // The false argument makes the task non-cancellable, and ALWAYS_BACKGROUND keeps it off a
        // modal dialog.
        object : Task.Backgroundable(session.project, "Calculating graph ...", false, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
            override fun run(indicator: ProgressIndicator) {
                SessionManager.getInstance().router.requestData(DataRequestCommand.CpuGraphRequestCommand(session.sessionName, getSelectedThreadStatus())) {
                    SessionManager.getInstance().handleMethodGraphData(it as DataCommand.MethodGraphDataCommand)
                    session.model.isUpdatePending = false
                }
            }
        }.queue()
    }
    
}
