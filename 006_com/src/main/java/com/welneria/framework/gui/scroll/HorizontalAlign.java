/*
 * Column positions; ScrollPane uses each ordinal, 0 to 2, as a MigLayout grid column.
 */
package com.welneria.framework.gui.scroll;

enum HorizontalAlign {
  LEFT, CENTER, RIGHT
}
