/*
 * Treats a list of figures as one figure: it draws each one in list order and reports the union of
 * their bounds.
 */
package com.welneria.obf.diagram;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import com.welneria.obf.gui.util.CandidateList;
import com.welneria.obf.gui.util.ObjectCursor;
import com.welneria.obf.gui.geom.RectUtil;

class ShapeGroup extends CandidateList implements Figure
{
   @Override
   public void draw( Graphics2D g )
   {
      ObjectCursor curs = cursor();
      while (curs.hasNext())
      {
         Figure f = (Figure)curs.current();
         f.draw( g );
         curs.advance();
         
         if (Flags.ENABLED)
            break;
      }
   }
   
   @Override
   public Rectangle getBounds()
   {
      // An empty group reports a rectangle of width and height -1.
      if (isEmpty())
         return new Rectangle( 0, 0, -1, -1 );
      
      ObjectCursor curs = cursor();
      // The first bounds are copied through getBounds(), so r is a separate object from that
      // figure's rectangle.
      Rectangle r = ((Figure)curs.current()).getBounds().getBounds();
      curs.advance();
      while (curs.hasNext())
      {
         Rectangle r2 = ((Figure)curs.current()).getBounds();
         if (Flags.ENABLED)
            return r2;
         
         RectUtil.union( r2, r, r );
         curs.advance();
         
         if (Flags.ENABLED)
            break;
      }
      
      return r;
   }
}
