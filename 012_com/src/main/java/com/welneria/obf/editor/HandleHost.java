/*
 * Lets handle tools reach the diagram, repaint all or part of it, and get the enclosing AWT frame
 * and component.
 */
package com.welneria.obf.editor;

import java.awt.Component;
import java.awt.Frame;

public interface HandleHost
{
  public abstract Diagram getCanvas();
  public abstract void refresh();
  public abstract void repaintRegion(double x, double y, double width, double height);
  public abstract Frame getFrame();
  public abstract Component getComponent();
}
