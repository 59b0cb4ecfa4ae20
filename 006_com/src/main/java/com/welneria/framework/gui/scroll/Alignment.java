package com.welneria.framework.gui.scroll;

/**
 * Vertical cell position in the scroll pane's grid. Ordinals serve as MigLayout row indices 0, 1
 * and 2; reordering moves components.
 */
enum Alignment {
  TOP, CENTER, BOTTOM
}
