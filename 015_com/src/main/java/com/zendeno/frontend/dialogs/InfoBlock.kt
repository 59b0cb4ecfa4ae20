/*
 * Base for one displayable unit of text; each subclass decides which components it adds to the
 * panel.
 */
package com.zendeno.frontend.dialogs

import javax.swing.JPanel

internal abstract class InfoBlock(val text: String) {

    abstract fun addTo(panel: JPanel, tooltipMode: TooltipMode)
}
