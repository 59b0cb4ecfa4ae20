/*
 * Declares a source of toolbar buttons, read by populateToolBar and by CombinedButtonSource.
 */
package com.welneria.framework.gui.menutoolbar;

import javax.swing.AbstractButton;

public interface ButtonSource {

  boolean hasButtons();

  AbstractButton[] getButtons();

}
