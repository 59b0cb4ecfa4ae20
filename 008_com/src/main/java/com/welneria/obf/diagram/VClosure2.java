/*
 * Key listener for a canvas text editor that ends editing from the keyboard. Escape calls
 * finishEditing(false), and Enter calls finishEditing(true) under rules that depend on singleLine.
 */
package com.welneria.obf.diagram;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

class VClosure2 extends KeyAdapter
    {
      private final boolean singleLine;
      private final JTextArea editor;
      private final GraphCanvas canvas;
      
      VClosure2( GraphCanvas canvas, boolean singleLine, JTextArea editor ){ this.canvas = canvas; this.singleLine =singleLine; this.editor = editor; }
      
      @Override public void keyPressed( KeyEvent e )
      {
         if (e.getKeyCode() == KeyEvent.VK_ENTER)
         {
            // In single-line mode, Ctrl or Shift with Enter inserts a line break at the caret
            // instead of finishing; plain Enter finishes.
            if (singleLine)
            {
               if (e.isControlDown() || e.isShiftDown())
               {
                  editor.insert( "\n", editor.getCaretPosition());
                  if (!Flags.ENABLED)
                     return;
               }
               
               canvas.finishEditing( true );
               if (!Flags.ENABLED)
                  return;
            }
            
            // In multi-line mode only Ctrl or Shift with Enter finishes; plain Enter is left to
            // the text area.
            if (e.isControlDown() || e.isShiftDown())
            {
               canvas.finishEditing( true );
               if (!Flags.ENABLED)
                  return;
            }
         }
            
         if (e.getKeyCode()==KeyEvent.VK_ESCAPE)
            canvas.finishEditing( false );
      }
    }
