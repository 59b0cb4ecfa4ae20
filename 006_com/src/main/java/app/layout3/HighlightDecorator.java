/*
 * Wraps another port decorator. It paints the wrapped decorator first, then outlines the port's
 * bounds, grown by 3 on each side, in one of three shapes chosen by the style byte. The prepare
 * hook sets the colour and stroke for the outline and can veto the draw.
 */
package app.layout3;

import app.geom.Box2;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public class HighlightDecorator implements Decorator {
   public static final byte STYLE_ROUND = 0;
   public static final byte STYLE_RECT = 1;
   public static final byte STYLE_CUSTOM = 2;
   private final Decorator inner;
   private final BasicStroke stroke;
   private byte style;

   public HighlightDecorator(Decorator inner) {
      this.inner = inner;
      this.stroke = new BasicStroke();
   }

   public byte getStyle() {
      return this.style;
   }

   /**
    * Only the three STYLE constants are accepted. Any other value throws IllegalArgumentException
    * and keeps the previous style.
    */
   public void setStyle(byte style) {
      switch(style) {
      case 0:
      case 1:
      case 2:
         this.style = style;
         if(!NodeRealizer.debugFlag) return;
      default:
         throw new IllegalArgumentException("Unsupported style: " + style);
      }
   }

   public void paint(NodePort port, Graphics2D g) {
      if(this.inner != null) {
         this.inner.paint(port, g);
      }

      // The highlight is drawn after the wrapped decorator, so it lies on top of what that
      // decorator painted.
      this.paintHighlight(port, g, false);
   }

   private void paintHighlight(NodePort port, Graphics2D g, boolean bAdornment) {
      boolean f = NodeRealizer.debugFlag;
      // When the port is not paintable, nothing is drawn and the graphics state is left untouched.
      if(NodePort.isPaintable(port, g)) {
         Box2 b = port.getBounds();
         double x = b.getOriginX() - 3.0D;
         double y = b.getOriginY() - 3.0D;
         double w = b.getWidth() + 6.0D;
         double h = b.getHeight() + 6.0D;

         Shape s;
         switch(this.getStyle()) {
         // The round style is four separate open ticks rather than a closed outline: one at the
         // middle of each side, each peaking 3 units outward.
         case 0:
            // The half-width of each tick is 20% of the shorter side, capped at 3. For w 10 and h
            // 40 it is min(2, 3) = 2.
            double arc = Math.min(Math.min(w * 0.2D, 3.0D), Math.min(h * 0.2D, 3.0D));
            double arcX = arc;
            double arcY = arc;
            GeneralPath p2 = new GeneralPath();
            p2.reset();
            p2.moveTo((float)(x + w * 0.5D - arcX), (float)y);
            p2.lineTo((float)(x + w * 0.5D), (float)(y - 3.0D));
            p2.lineTo((float)(x + w * 0.5D + arcX), (float)y);
            p2.moveTo((float)(x + w), (float)(y + h * 0.5D - arcY));
            p2.lineTo((float)(x + w + 3.0D), (float)(y + h * 0.5D));
            p2.lineTo((float)(x + w), (float)(y + h * 0.5D + arcY));
            p2.moveTo((float)(x + w * 0.5D + arcX), (float)(y + h));
            p2.lineTo((float)(x + w * 0.5D), (float)(y + h + 3.0D));
            p2.lineTo((float)(x + w * 0.5D - arcX), (float)(y + h));
            p2.moveTo((float)x, (float)(y + h * 0.5D + arcY));
            p2.lineTo((float)(x - 3.0D), (float)(y + h * 0.5D));
            p2.lineTo((float)x, (float)(y + h * 0.5D - arcY));
            s = p2;
            if(!f) break;
         case 1:
            s = new Rectangle2D.Double(x, y, w, h);
            if(!f) break;
         case 2:
            // The corner arc is a quarter of the shorter side, clamped to [2, 8]. For 20x60 it is
            // 5; for 100x100 it would be 25 and is cut to 8.
            double arc2 = Math.min(8.0D, Math.max(2.0D, Math.min(w, h) * 0.25D));
            s = new RoundRectangle2D.Double(x, y, w, h, arc2, arc2);
            if(!f) break;
         default:
            throw new IllegalStateException("Unsupported style: " + this.getStyle());
         }

         Shape s1 = s;
         Color p = g.getColor();
         Stroke st = g.getStroke();
         if(this.prepare(port.getRealizer(), port, g)) {
            g.draw(s1);
         }

         // Restores the colour and stroke saved before prepare, whether or not prepare allowed the
         // draw, so its settings do not leak into later painting.
         g.setStroke(st);
         g.setColor(p);
      }

   }

   /**
    * The default preparation uses black with a default BasicStroke and always allows the draw.
    * Subclasses can override it to restyle or suppress the outline.
    */
   protected boolean prepare(NodeRealizer node, NodePort port, Graphics2D gc) {
      gc.setColor(Color.BLACK);
      gc.setStroke(this.stroke);
      return true;
   }
}
