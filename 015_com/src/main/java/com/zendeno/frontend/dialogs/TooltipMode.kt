/*
 * Chooses how a tag's tooltip is installed: DIRECT delegates to GuiHelper, while SWING sets the
 * standard tooltip with an "<html>" prefix so markup renders.
 */
package com.zendeno.frontend.dialogs

import com.welneria.framework.gui.GuiHelper
import com.welneria.framework.gui.TagLabel

enum class TooltipMode {
    DIRECT {
        override fun applyTooltip(tooltip: String, tagLabel: TagLabel) {
            GuiHelper.installTooltip(tagLabel, tooltip)
        }
    },
    SWING {
        override fun applyTooltip(tooltip: String, tagLabel: TagLabel) {
            tagLabel.setToolTipText("<html>$tooltip")
        }
    };

    abstract fun applyTooltip(tooltip: String, tagLabel: TagLabel)
}
