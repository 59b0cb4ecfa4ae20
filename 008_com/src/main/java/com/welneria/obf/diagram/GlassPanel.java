/*
 * Panel whose paintComponent is empty, so it never fills its background; it only keeps a reference
 * to its GraphComponent.
 */
package com.welneria.obf.diagram;

import java.awt.Graphics;

import javax.swing.JPanel;

/*
 * Transparent glass pane that paints nothing.
 */
class GlassPanel extends JPanel{
   private final GraphComponent component;
   GlassPanel(GraphComponent gc){
      super();
      this.component = gc;
   }

   protected void paintComponent(Graphics g){
   }
   
  
}
