package com.zendeno.integrations.idea.graph

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.psi.PsiElement
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Function
import com.zendeno.integrations.commands.AnalysisType
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import java.awt.BorderLayout
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * The calls into or out of one recorded method: the tooltip of its gutter marker and, on a click, a popup
 * with the method's times and the list of its callers or callees.
 */
abstract class AbstractCallGraph(val methodNode: MethodNode<MethodDescriptor>) : Function<PsiElement, String>,
    GutterIconNavigationHandler<PsiElement> {

    /** Which edges of the node are listed. */
    abstract val direction: EdgeDirection

    /** The action that opens the analysis of this direction in ZendeNo. */
    abstract val actionId: String

    /** The analysis shown for the method in ZendeNo. */
    abstract val analysisType: AnalysisType

    /** Name of the listed calls, in singular or plural form. */
    abstract fun getLabel(plural: Boolean): String

    /** Subclasses may add an entry for the time spent in the method itself. */
    open fun addSelfAnchor(methodEdgeAnchors: MutableList<MethodEdgeAnchor>) {}

    /** The listed calls, largest value first. */
    fun createAnchors(): List<MethodEdgeAnchor> {
        val anchors = direction.collectAnchors(methodNode).toMutableList()
        addSelfAnchor(anchors)
        return anchors.sortedByDescending { it.methodEdge.value }
    }

    override fun `fun`(element: PsiElement): String {
        val count = direction.collectAnchors(methodNode).size
        return "$count " + getLabel(count != 1)
    }

    override fun navigate(e: MouseEvent, elt: PsiElement) {
        show(elt, RelativePoint(e.component, e.point))
    }

    /** Opens the popup with the method's times and its calls at the given point. */
    fun show(element: PsiElement, point: RelativePoint) {
        val anchors = createAnchors()
        val panel = JPanel(BorderLayout())
        panel.add(MethodInfoPanel(methodNode, analysisType, element), BorderLayout.NORTH)
        panel.add(JScrollPane(MethodEdgeAnchorList(anchors, methodNode, element)), BorderLayout.CENTER)
        JBPopupFactory.getInstance().createDialogBalloonBuilder(panel, "${anchors.size} " + getLabel(anchors.size != 1))
            .setHideOnClickOutside(true)
            .createBalloon()
            .show(point, Balloon.Position.below)
    }
}
