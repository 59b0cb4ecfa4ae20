/*
 * A single-method contract for any object that can supply an AWT Window on request.
 */
package com.welneria.framework.gui;

import java.awt.Window;

public interface WindowProvider {
	public Window getWindow();
}
