/*
 * Supplies a text string through a single getText accessor.
 */
package com.welneria.framework.gui;

public interface TextSource2 {
	public String getText();
}
