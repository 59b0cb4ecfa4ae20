/*
 * Base for header views whose layout size comes from their painter's getPreferredSize2.
 */
package com.nortatec;

import java.awt.Dimension;

public abstract class SizedComponent extends ViewComponent
{
  public SizedComponent(PreferredSizePainter painter, ScrollPanel scrollPanel)
  {
    super(painter, scrollPanel);
  }

  public Dimension getPreferredSize()
  {
    return ((PreferredSizePainter)getPainter()).getPreferredSize2();
  }
}
