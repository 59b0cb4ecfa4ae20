/*
 * Chooses how a tag's HTML tooltip is attached: DIRECT hands it to TooltipSupport, while SWING
 * sets the standard tooltip text with an "<html>" prefix so Swing renders it as HTML.
 */
package com.zendeno.frontend.settings

import com.welneria.framework.gui.TagLabel
import com.welneria.framework.gui.TooltipSupport

enum class TooltipMode {
    DIRECT {
        override fun applyTooltip(tooltip: String, tagLabel: TagLabel) {
                TooltipSupport.setTooltip(tagLabel, tooltip)
        }
    },
    SWING {
        override fun applyTooltip(tooltip: String, tagLabel: TagLabel) {
                tagLabel.toolTipText = "<html>$tooltip"
        }
    };

    abstract fun applyTooltip(tooltip: String, tagLabel: TagLabel)
}
