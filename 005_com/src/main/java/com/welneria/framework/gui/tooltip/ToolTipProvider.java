package com.welneria.framework.gui.tooltip;

import javax.swing.JComponent;

/**
 * Interface that provides the component shown as a tool tip.
 */
public interface ToolTipProvider {
	
	/**
	 * Creates the tool tip component
	 */
	JComponent createToolTip();

}
