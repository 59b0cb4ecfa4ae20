/*
 * Paints and hit-tests up to eight selection handles around the rectangle given by flags;
 * subclasses supply the handle shape through drawHandle and hitHandle. Each handle sits 6 units
 * outside a corner or at the middle of an edge, and one bit of handleMask enables it. findHandle
 * tests the handles in the same order as paintHandles and returns the id of the first hit. It
 * returns 8 when nothing is hit or the mask is 0.
 */
package com.welneria.obf.diagram;

import java.awt.Graphics2D;

// handle ids: 0..2 top row, 3..5 bottom row, 6 left, 7 right, 8 none
public abstract class SelectionHandles implements GenericNode.BackgroundPainter, GenericNode.HitTester
{
   /**
    * Bits 0-2 enable ids 0-2, bits 3 and 4 enable ids 6 and 7, and bits 5-7 enable ids 3-5.
    */
   private final int handleMask;
   
   public SelectionHandles(){ this(255); } // 0xff, all handles
   public SelectionHandles( int handleMask ){ this.handleMask = handleMask; }
   
   protected abstract void drawHandle( byte handleId, double x, double y, Graphics2D g );
   protected abstract boolean hitHandle( byte handleId, double x, double y, double pointX, double pointY );
   /**
    * Override to choose the color per node state; the default ignores flags.
    */
   protected void applyHandleColor( Flags flags, Graphics2D g )
   {
      g.setColor( Flags.getHandleColor() );
   }
   
   public void paintHandles( Flags flags, Graphics2D g )
   {
      if (handleMask != 0)
      {
         applyHandleColor( flags, g );
         double w = flags.getWidth();
         double h = flags.getHeight();
         // With bounds x 10, y 20, w 100, h 40, id 1 is drawn at (60,14) and id 7 at (116,40).
         double dw = w * 0.5;
         double dh = h * 0.5;
         double x = flags.getX();
         double y = flags.getY();
         
         if ((handleMask & 1)!=0) drawHandle( (byte)0, x-6, y-6, g );
         if ((handleMask & 2)!=0) drawHandle( (byte)1, x+dw, y-6, g );
         if ((handleMask & 4)!=0) drawHandle( (byte)2, x+w+6, y-6, g );
         
         if ((handleMask & 8)!=0) drawHandle( (byte)6, x-6, y+dh, g );
         if ((handleMask & 0x10)!=0) drawHandle( (byte)7, x+w+6, y+dh, g );
         
         if ((handleMask & 0x20)!=0) drawHandle( (byte)3, x-6, y+h+6, g );
         if ((handleMask & 0x40)!=0) drawHandle( (byte)4, x+dw, y+h+6, g );
         if ((handleMask & 0x80)!=0) drawHandle( (byte)5, x+w+6, y+h+6, g );
      }
   }
   
   public byte findHandle( Flags flags, double x, double y )
   {
      if (handleMask != 0)
      {
         double w = flags.getWidth();
         double h = flags.getHeight();
         double dw = w * 0.5;
         double dh = h * 0.5;
         double sx = flags.getX();
         double sy = flags.getY();
         
         if ((handleMask & 0x01)!=0 && hitHandle( (byte)0, sx-6, sy-6, x, y )) return 0;
         if ((handleMask & 0x02)!=0 && hitHandle( (byte)1, sx+dw, sy-6, x, y )) return 1;
         if ((handleMask & 0x04)!=0 && hitHandle( (byte)2, sx+w+6, sy-6, x, y )) return 2;
         
         if ((handleMask & 0x08)!=0 && hitHandle( (byte)6, sx-6, sy+dh, x, y )) return 6;
         if ((handleMask & 0x10)!=0 && hitHandle( (byte)7, sx+w+6, sy+dh, x, y )) return 7;
         
         if ((handleMask & 0x20)!=0 && hitHandle( (byte)3, sx-6, sy+h+6, x, y )) return 3;
         if ((handleMask & 0x40)!=0 && hitHandle( (byte)4, sx+dw, sy+h+6, x, y )) return 4;
         if ((handleMask & 0x80)!=0 && hitHandle( (byte)5, sx+w+6, sy+h+6, x, y )) return 5;
      }
      
      return 8;
   }
}
