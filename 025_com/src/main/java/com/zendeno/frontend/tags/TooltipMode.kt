/*
 * Chooses how a StyledTag attaches its HTML tooltip to its label. StyledTag.addTo calls
 * showTooltip once per label, before the label is added to the panel.
 */
package com.zendeno.frontend.tags

import com.welneria.framework.annotations.HtmlText
import com.welneria.framework.gui.TagLabel
import com.welneria.framework.gui.tooltip.TooltipInstaller

enum class TooltipMode {

    /** Uses TooltipInstaller */
    DIRECT {
        override fun showTooltip(@HtmlText tooltip: String, tagLabel: TagLabel) {
            TooltipInstaller.setTooltip(tagLabel, tooltip)
        }
    },
    /** Uses the Swing tooltip of tagLabel. */
    SWING {
        override fun showTooltip(@HtmlText tooltip: String, tagLabel: TagLabel) {
            // Swing renders a tooltip as HTML only when it starts with <html>, so the prefix is
            // added here. No closing tag is appended.
            tagLabel.toolTipText = "<html>$tooltip"
        }
    };

    abstract fun showTooltip(@HtmlText tooltip: String, tagLabel: TagLabel)
}
