/*
 * A text area that widens its preferred size while editable so the caret fits, and skips painting
 * when the font has no height.
 */
package com.welneria.obf.diagram;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

  class VClosure extends JTextArea
   {
      private final GraphCanvas canvas;
      
      VClosure( GraphCanvas canvas, String text )
      {
         super( text );
         this.canvas = canvas;
      }
      
      public Dimension getPreferredSize()
      {
         Dimension r = super.getPreferredSize();
         // Only an editable area is widened; a read-only one keeps the plain preferred size.
         if (isEditable())
         {
            try
            {
               Rectangle r2 = modelToView( getCaretPosition() );
               if (r2 != null && r != null)
               {
                // Caret x 120, caret width 1, preferred width 100: the width becomes 124. A failed
                // caret lookup keeps the default size.
                if ((r2.x + 3) > r.width)
                  r.width = r2.x + Math.max(0, r2.width) + 3;
               }
            }
            catch (BadLocationException x)
            {
            }
         }
         
         return r;
      }
      
      protected void paintComponent( Graphics g )
      {
         FontMetrics fm = g.getFontMetrics();
         if (fm.getHeight() > 0)
            super.paintComponent( g );
      }
    }
