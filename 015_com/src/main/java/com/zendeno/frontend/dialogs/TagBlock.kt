/*
 * Renders one labeled tag. It picks the dark or light color of its TagStyle from the theme in
 * effect when addTo runs, then lets TooltipMode attach the tooltip.
 */
package com.zendeno.frontend.dialogs

import com.welneria.framework.gui.EditorUiUtils
import com.welneria.framework.gui.TagLabel

import javax.swing.JPanel

internal class TagBlock(text: String, val tagType: TagStyle, val tooltip: String) : InfoBlock(text) {

    override fun addTo(panel: JPanel, tooltipMode: TooltipMode) {
        val tagLabel = TagLabel(text, if (EditorUiUtils.isDarkTheme()) tagType.darkColor else tagType.color)
        tooltipMode.applyTooltip(tooltip, tagLabel)
        panel.add(tagLabel)
    }
}
