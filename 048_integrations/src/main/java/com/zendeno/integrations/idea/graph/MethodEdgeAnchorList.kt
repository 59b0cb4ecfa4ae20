/*
 * Shows edge anchors in a Swing list, each row giving the edge's duration, an optional invocation
 * count and the target method, over a bar scaled to the largest edge value in the list. The
 * renderer writes the row it is drawing into the list's selectedAnchor and selected fields, and
 * paintBackground reads them back while that row paints, so the two steps share state and must run
 * in that order. The list also answers data requests for METHOD_NODE_KEY with its method node.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.psi.PsiElement
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBList
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.util.ThemeColors
import com.zendeno.integrations.idea.util.formatDuration
import com.zendeno.integrations.idea.util.formatNumber
import com.zendeno.integrations.idea.util.parseMethodDescriptor
import java.awt.Component
import java.awt.Graphics2D
import javax.swing.JList
import javax.swing.ListCellRenderer

class MethodEdgeAnchorList(anchorList: List<MethodEdgeAnchor>, private val methodNode: MethodNode<MethodDescriptor>,
        private val element: PsiElement) : JBList<MethodEdgeAnchor>(anchorList), DataProvider {

    /**
     * Largest edge value among the anchors, fixed at construction; an empty list gives 0, which
     * turns the bars off.
     */
    val maxValue = anchorList.map { it.methodEdge.value }.max() ?: 0L
    /**
     * Selection flag of the row most recently rendered, not of the list as a whole.
     */
    var selected: Boolean = false
    var selectedAnchor: MethodEdgeAnchor? = null

    init {
        cellRenderer = AnchorRenderer()
    }

    /**
     * Every data request goes through getMethodNodeData, so only METHOD_NODE_KEY yields a value
     * and any other id gives null.
     */
    override fun getData(dataId: String): Any? {
        return getMethodNodeData(dataId)
    }

    fun getMethodNodeData(dataId: String): MethodNode<MethodDescriptor>? {
        return if (dataId == METHOD_NODE_KEY.name) {
            methodNode
        } else null
    }

    private inner class AnchorRenderer : SimpleColoredComponent(), ListCellRenderer<Any> {

        init {
            font = EditorUtil.getEditorFont()
        }

        override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, isSelected: Boolean,
                cellHasFocus: Boolean): Component {
            return renderAnchor(list, value as MethodEdgeAnchor?, index, isSelected, cellHasFocus)
        }

        fun renderAnchor(list: JList<*>, anchor: MethodEdgeAnchor?, index: Int, isSelected: Boolean,
                hasFocus: Boolean): Component {
            // Stored so paintBackground, which runs while this component paints the row, draws the
            // bar for this anchor.
            this@MethodEdgeAnchorList.selectedAnchor = anchor
            this@MethodEdgeAnchorList.selected = isSelected
            // One component is reused for every row, so the previous row's text must be cleared
            // first.
            clear()
            if (anchor != null) {
                append("" + formatDuration(anchor.methodEdge.value), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                val instance = GraphManager.getInstance(element.project)
                val configuration = instance.index?.cpuConfiguration
                // The count is shown only when the index has a CPU configuration with
                // instrumentation on and the edge recorded at least one call.
                if (configuration != null && configuration.instrumentation && anchor.methodEdge.count > 0) {
                    append(" (" + formatNumber(anchor.methodEdge.count) + " " + configuration.threadStatus.invocationsAbbreviation + ")", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                }
                if (anchor.methodNode.methodDescriptor == MethodDescriptor.SELF) {
                    append(" <self time>", SimpleTextAttributes.REGULAR_ATTRIBUTES)
                } else {
                    append(" " + anchor.classAndMethod, SimpleTextAttributes.REGULAR_ATTRIBUTES)
                    if (anchor.needsSignature) {
                        val textAttributes = if (isSelected) SimpleTextAttributes.REGULAR_ATTRIBUTES else SimpleTextAttributes.GRAYED_ATTRIBUTES
                        append(parseMethodDescriptor(anchor.methodNode.methodDescriptor.signature), textAttributes)
                    }
                }
            }

            if (isSelected) {
                background = list.selectionBackground
                foreground = list.selectionForeground
            } else {
                background = list.background
                foreground = list.foreground
            }

            return this
        }

        override fun paintBackground(g: Graphics2D, x: Int, width: Int, height: Int) {
            super.paintBackground(g, x, width, height)
            if (maxValue > 0L) {
                val anchor = selectedAnchor
                if (anchor != null) {
                    val methodEdge = anchor.methodEdge
                    if (methodEdge != null) {
                        g.color = ThemeColors.getColor(selected)
                        // Bar width is the edge's share of maxValue: a value of 30 with maxValue
                        // 120 in a 200-pixel row fills 50 pixels.
                        g.fillRect(x, 0, (methodEdge.value.toDouble() / maxValue * width).toInt(), height)
                    }
                }
            }
        }
    }
}
