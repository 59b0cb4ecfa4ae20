/*
 * Gives diagram code its host canvas: the model, full or regional repaints, and the AWT frame and
 * component.
 */
package com.welneria.obf.diagram;

import java.awt.Component;
import java.awt.Frame;

public interface CanvasHost
{
   GraphView getModel();
   void refresh();
   void repaintRegion( double x1, double y1, double x2, double y2 );
   Frame getFrame();
   Component getComponent();
}
