/*
 * Tool window panel for one profiler session, with a toolbar above a graph table. The toolbar is
 * built once in init, and the recording toggles and probe menu are added only if the session is
 * active at that point. Toolbar actions find this panel through getData, because the toolbar's
 * target component is set to this panel. Probe groups are replaced by updateProbeGroups. Toggle
 * states are pushed in from SyncRecordingsCommand through applySyncState. Disposing the panel
 * closes its session in SessionManager.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.zendeno.integrations.commands.ProbeDescriptor
import com.zendeno.integrations.commands.RecordingType
import com.zendeno.integrations.commands.SyncRecordingsCommand
import com.zendeno.integrations.idea.graph.GraphTablePanel
import com.zendeno.integrations.idea.graph.MethodNodeIndex
import com.zendeno.integrations.idea.util.LabelAction
import com.zendeno.integrations.idea.util.addAction

class FrontendPanel(val session: ProfilerSession, action: AnAction? = null)
    : SimpleToolWindowPanel(true, true), Disposable {

    /**
     * One toggle per RecordingType, keyed by its type; RecordingToggleAction looks up the opposing
     * type here to detect conflicts.
     */
    val recordingActions = RecordingType.values()
            .map { RecordingToggleAction(it) }
            .associateBy { it.recordingType }

    private var probeActions = listOf<ProbeRecordingAction>()
    /**
     * Read lazily by ProbeDataActionGroup.getChildren, so groups replaced later appear the next
     * time the popup opens.
     */
    internal var actionGroups = listOf<ActionGroup>()
    val toolbar: ActionToolbar
    val graphPanel: GraphTablePanel
    /**
     * Every assignment, even of the same value, schedules a toolbar refresh on the event thread,
     * so the actions' update methods run again.
     */
    var isUpdatePending = false
        set(value) {
            field = value
            ApplicationManager.getApplication().invokeLater {
                toolbar.updateActionsImmediately()
            }
        }

    init {
        val actionGroup = DefaultActionGroup()
        // An optional caller-supplied action goes first on the toolbar.
        if(action != null) {
            actionGroup.addAction(action)
        }

        actionGroup.addAction("ZendeNo.ShowZendeNo")
        actionGroup.addAction("ZendeNo.ApplyGraph")
        actionGroup.addAction("ZendeNo.RemoveGraph")

        if(session.isActive()) {
            actionGroup.addSeparator()
            actionGroup.addAction(LabelAction("Recordings:"))
            for (recordingAction in recordingActions.values) {
                actionGroup.addAction(recordingAction)
            }

            actionGroup.addAction(ProbeDataActionGroup(
                    "Probe Data", "Choose the recorded probes", probes16, this, action))
        }

        toolbar = ActionManager.getInstance().createActionToolbar("frontendToolBar", actionGroup, true)
        // Makes this panel the data context for the toolbar's actions, so their AnActionEvent
        // reaches getData below.
        toolbar.targetComponent = this

        graphPanel = GraphTablePanel(this)
        setToolbar(toolbar.component)
        setContent(graphPanel)
    }

    override fun dispose() {
        SessionManager.getInstance().closeSession(session.sessionName)
    }

    override fun getData(dataId: String): Any? {
        // This is how toolbar actions reach the session through ProfilerSession.key.
        return if (dataId == ProfilerSession.key.name) {
            session
        } else {
            super.getData(dataId)
        }
    }

    fun attach() {
        SessionManager.getInstance().showFrontendWindow(session.sessionName)
    }

    fun resetSelections() {
        // Empty sets deselect every recording and probe toggle before the graph is cleared.
        applySyncState(setOf(), setOf())
        SessionManager.getInstance().clearGraph(session)
    }

    fun onGraphChanged(index: MethodNodeIndex?) {
        // A null index also differs from the session name, so the table is cleared both when the
        // graph goes away and when it belongs to another session.
        if(index?.sessionId != session.sessionName) {
            graphPanel.setGraphData(listOf(), null)
        }
    }

    /**
     * Example: descriptors in categories A, A, B give two popup groups (A with two actions, B with
     * one), and probeActions then holds all three.
     */
    fun updateProbeGroups(probeDescriptors: List<ProbeDescriptor>) {
        val probeActions = mutableListOf<ProbeRecordingAction>()

        val actionGroups = probeDescriptors.groupBy { it.category }
                .map {
                    val groupActions = it.value.map { ProbeRecordingAction(it) }.toTypedArray()
                    probeActions.addAll(groupActions)
                    ProbeCategoryActionGroup(groupActions, it, it.key, true)
                }

        this.actionGroups = actionGroups
        this.probeActions = probeActions
    }

    fun syncRecordings(syncRecordingsCommand: SyncRecordingsCommand) {
        applySyncState(syncRecordingsCommand.enabledProbeNames, syncRecordingsCommand.enabledRecordingTypes)
    }

    /**
     * Each toggle ends up selected only if its type or probe name is in the given set; anything
     * not listed is switched off. The toggles' local state changes without sending commands.
     */
    private fun applySyncState(enabledProbeNames: Set<String>, enabledRecordingTypes: Set<RecordingType>) {
        for(recordingAction in recordingActions.values) {
            recordingAction.setSelectedState(enabledRecordingTypes.contains(recordingAction.recordingType))
        }

        for(probeAction in probeActions) {
            probeAction.setSelectedState(enabledProbeNames.contains(probeAction.probeDescriptor.probeName))
        }

        toolbar.updateActionsImmediately()
    }
}
