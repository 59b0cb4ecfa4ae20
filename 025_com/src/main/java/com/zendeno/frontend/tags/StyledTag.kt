/*
 * A tag drawn as a coloured TagLabel with an HTML tooltip.
 */
package com.zendeno.frontend.tags

import com.welneria.framework.annotations.HtmlText
import com.welneria.framework.gui.TagLabel
import com.install4j.runtime.beans.LightOrDarkColor
import javax.swing.JPanel

internal class StyledTag(text: String, val tagType: TagType, @HtmlText val tooltip: String) : Tag(text) {

    override fun addTo(panel: JPanel, tooltipMode: TooltipMode) {
        // TagLabel receives both colours of the TagType, wrapped in a LightOrDarkColor.
        val tagLabel = TagLabel(text, LightOrDarkColor(tagType.lightColor, tagType.darkColor))
        tooltipMode.showTooltip(tooltip, tagLabel)
        panel.add(tagLabel)
    }
}
