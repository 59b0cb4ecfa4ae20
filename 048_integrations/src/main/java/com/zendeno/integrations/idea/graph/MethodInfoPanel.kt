/*
 * Panel summarising one profiled method for a popup. It shows the total time and adds the
 * invocation count when the loaded CPU configuration used instrumentation. It also holds a toolbar
 * with a "Show in ZendeNo" group of two analysis actions. As a DataProvider it hands out its
 * method node under METHOD_NODE_KEY, and its toolbar targets the panel so those actions can read
 * it. Once the panel is in a window, F11 is bound to the group.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.psi.PsiElement
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.zendeno.integrations.commands.AnalysisType
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.zendeno16
import com.zendeno.integrations.idea.util.formatDuration
import com.zendeno.integrations.idea.util.formatNumber
import com.zendeno.integrations.idea.util.getActionById
import java.awt.event.KeyEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRootPane
import net.miginfocom.swing.MigLayout

class MethodInfoPanel(
    private val methodNode: MethodNode<MethodDescriptor>,
    cumulatedAnalysisType: AnalysisType,
    val element: PsiElement
) : JPanel(), DataProvider {

    /**
     * The group is a popup (second argument true), and it returns true so the toolbar shows its
     * text as well as its icon.
     */
    private val actionGroup =
        object : DefaultActionGroup("Show in ZendeNo", true) {
            override fun displayTextInToolbar(): Boolean {
                return true
            }
        }

    init {
        actionGroup.templatePresentation.icon = zendeno16
        actionGroup.add(createAction(AnalysisType.METHOD))
        // The second entry is the cumulated analysis passed in by the caller, next to the
        // per-method one.
        actionGroup.add(createAction(cumulatedAnalysisType))
        // One growing column that wraps after each component; "split" below puts the label and the
        // duration text in the same cell.
        layout = MigLayout("wrap, insets ${JBUI.scale(1)}", "[grow]")
        add(JLabel("This method:"), "split")
        val durationLabel = SimpleColoredComponent()
        durationLabel.append(
            formatDuration(methodNode.value),
            SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES
        )
        durationLabel.append(" total time", SimpleTextAttributes.REGULAR_ATTRIBUTES)
        val configuration =
            GraphManager.getInstance(element.project).index?.cpuConfiguration
        // The count only appears with instrumentation and a positive count. For example, count 1
        // passes false to getInvocationsName and count 5 passes true, picking the singular or
        // plural word.
        if (configuration != null &&
            configuration.instrumentation &&
            methodNode.count > 0
        ) {
            durationLabel.append(", ", SimpleTextAttributes.REGULAR_ATTRIBUTES)
            durationLabel.append(
                formatNumber(methodNode.count),
                SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES
            )
            durationLabel.append(
                " " + configuration.threadStatus.getInvocationsName(methodNode.count != 1L),
                SimpleTextAttributes.REGULAR_ATTRIBUTES
            )
        }
        add(durationLabel)
        val actionManager = ActionManager.getInstance()
        val myToolbarGroup = DefaultActionGroup()
        myToolbarGroup.add(actionGroup)
        val actionToolbar =
            actionManager.createActionToolbar("profilingNavigationPopup", myToolbarGroup, true)
        // No space is reserved for the toolbar's auto-popup arrow, which keeps the panel compact.
        actionToolbar.setReservePlaceAutoPopupIcon(false)
        // Targeting this panel makes the toolbar's data context come from getData here.
        actionToolbar.setTargetComponent(this)
        add(actionToolbar.component, "gapleft push, gaptop ${JBUI.scale(1)}")
    }

    private fun createAction(analysisType: AnalysisType): AnAction {
        return getActionById(analysisType.actionKey)
    }

    /**
     * Only the exact name of METHOD_NODE_KEY returns the node; any other dataId gives null.
     */
    fun getMethodNode(dataId: String): MethodNode<MethodDescriptor>? {
        if (dataId.equals(METHOD_NODE_KEY.name)) {
            return methodNode
        }
        return null
    }

    override fun getData(dataId: String): Any? {
        return getMethodNode(dataId)
    }

    /**
     * The root pane only exists once the panel is attached to a window, so the shortcut is
     * registered here and not in init. If there is no root pane, no shortcut is set.
     */
    override fun addNotify() {
        super.addNotify()
        val rootPane = UIUtil.getParentOfType(JRootPane::class.java, this)
        if (rootPane != null) {
            actionGroup.registerCustomShortcutSet(KeyEvent.VK_F11, 0, rootPane)
        }
    }
}
