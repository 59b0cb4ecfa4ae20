/*
 * A transparent wrapping panel that fills itself, in its constructor, with the tags for one
 * recording mode. The tooltipMode argument decides how each tag's tooltip is attached.
 */
package com.zendeno.frontend.tags

import com.welneria.framework.gui.WrapLayout
import com.zendeno.core.calltree.request.MethodCallRecordingType as ProfilingMode
import javax.swing.JPanel
import kotlin.math.min

class TagPanel(
    methodCallRecordingType: ProfilingMode,
    tooltipMode: TooltipMode,
    layout: WrapLayout
) : JPanel(layout) {

    init {
        isDoubleBuffered = false
        isOpaque = false
        for (tag in tagsFor(methodCallRecordingType)) {
            tag.addTo(this, tooltipMode)
        }
        // This client property is set for a MigLayout parent to read. It is added after the tags
        // have been placed.
        putClientProperty("migLayout.dynamicAspectRatio", true)
    }

    /**
     * Clamps the width to the parent's width. For example, a request of 600 in a 400-wide parent
     * becomes 400; with no parent, the width is kept.
     */
    override fun setBounds(x : Int, y : Int, width : Int, height : Int) {
        val container = parent
        super.setBounds(x, y, min(width, container?.width ?: width), height)
    }
}
