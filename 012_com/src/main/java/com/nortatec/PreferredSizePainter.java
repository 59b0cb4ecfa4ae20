/*
 * Painter that also reports the preferred size of its header view.
 */
package com.nortatec;

import java.awt.Dimension;

public interface PreferredSizePainter extends Painter
{
  Dimension getPreferredSize2();
}
