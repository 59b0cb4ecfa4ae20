package app.layout3;

import java.awt.Graphics2D;

class LayerPainter extends Layer2
  {
    /**
     * Renders the object to graphics.
     */
    void paint(Graphics2D g)
      {
        // The back layer is painted first so that the front layer draws over it.
        this.paintBack(g);
        this.paintFront(g);
      }
  }
