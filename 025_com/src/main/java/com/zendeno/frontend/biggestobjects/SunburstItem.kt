/*
 * Holds one chart segment for a tree node, with the node's size and its parent's size next to the
 * angular range and color handed to SunburstSegment. Object nodes take their styled text from
 * LabelFormatter and other nodes from toString. The plain text and the tooltip are both derived
 * from that text.
 */
package com.zendeno.frontend.biggestobjects

import com.welneria.framework.gui.StyledLabelUtil
import com.welneria.framework.gui.sunburst.SunburstSegment
import com.zendeno.common.model.objects.ObjectSetModel
import com.zendeno.frontend.FrontendMessages
import com.zendeno.frontend.display.format.SizeFormatter
import com.zendeno.frontend.display.format.ValueColumn
import com.zendeno.frontend.views.heap.walker.objects.nodes.ObjectTreeNode
import java.awt.Color
import javax.swing.tree.TreeNode

internal class SunburstItem(val node: TreeNode, val size: Long, val parentSize: Long, val view: BiggestObjectsView, start: Float, end: Float, color: Color) : SunburstSegment(start, end, color) {

    /**
     * Recomputed on each access, and empty for an object node without a heap object.
     */
    private val styledText: String
        get() = if (node is ObjectTreeNode) {
            node.heapObject?.let { LabelFormatter.getObjectLabel(node.heapObject) } ?: ""
        } else {
            node.toString()
        }

    override fun getPlainText(): String = StyledLabelUtil.styledTextToPlainText(styledText)

    override fun getTooltip(): SunburstSegment.Tooltip {
        val texts = StyledLabelUtil.parseStyledText(styledText)
        val text = StringBuilder()
        val offsets = mutableListOf<Int>()
        for (segment in texts) {
            val style = segment.styleRange
            val range = segment.text
            // Bold segments go through appendBold, which also receives the offsets list later
            // passed to Tooltip.
            if (style != null && (style.fontStyle and java.awt.Font.BOLD) != 0) {
                SunburstSegment.Tooltip.appendBold(range, offsets, text)
            } else {
                text.append(range)
            }
        }

        if (node !is RootItem) {
            text.append('\n')
            SizeFormatter.appendSize(text, size, ValueColumn.Size.SIZE, view.displayOptions.sizeModel as ObjectSetModel)
        }

        text.append(" (")
        // Integer division truncates, so size 250 of a parent of 1000 gives 25. A parentSize of 0,
        // as on a drill-down root, leaves out this part.
        if (parentSize > 0) {
            text.append(size * 100 / parentSize).append(FrontendMessages.getMessage("percent.of.parent"))
            text.append(", ")
        }
        // The divisor is the snapshot's total heap size, so this gives the share of the whole
        // heap.
        text.append(size * 100 / view.controller.session.snapshot.summary.totalSize).append(FrontendMessages.getMessage("percent.of.heap"))
        text.append(')')

        return SunburstSegment.Tooltip(text.toString(), offsets)
    }
}
