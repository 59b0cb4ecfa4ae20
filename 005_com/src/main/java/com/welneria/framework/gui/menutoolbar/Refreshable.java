/*
 * Declares one refresh callback that takes no arguments and returns nothing.
 */
package com.welneria.framework.gui.menutoolbar;

public interface Refreshable {

  void refresh();

}
