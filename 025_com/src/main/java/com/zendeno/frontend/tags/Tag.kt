/*
 * Base type for the items a TagPanel places, one call per tag.
 */
package com.zendeno.frontend.tags

import javax.swing.JPanel

abstract class Tag(val text: String) {
    abstract fun addTo(panel: JPanel, tooltipMode: TooltipMode)
}
