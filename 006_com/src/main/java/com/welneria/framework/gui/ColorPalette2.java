/*
 * Supplies colors and bold and italic flags for the text span that begins at start and runs for
 * length.
 */
package com.welneria.framework.gui;

import java.awt.Color;

public interface ColorPalette2 {
  Color getForegroundColor(int start, int length);
  Boolean getBoldFlag(int start, int length);
  Boolean getItalicFlag(int start, int length);
  Color getBackgroundColor(int start, int length);
}
