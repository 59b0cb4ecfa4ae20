/*
 * Builds the content component for a hover balloon; returning null shows no balloon.
 */
package com.welneria.framework.gui.tooltip;

import javax.swing.JComponent;

public interface ToolTipFactory {
	JComponent createToolTip();
}
