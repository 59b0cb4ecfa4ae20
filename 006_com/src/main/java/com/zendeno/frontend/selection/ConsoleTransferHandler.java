/*
 * Transfer handler for the console viewport that supports copy only. createTransferable wraps the
 * buffer's current selection in a StringSelection, and returns null when nothing is selected, so
 * nothing is exported.
 */
package com.zendeno.frontend.selection;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import com.welneria.framework.gui.scroll.Viewport;

public class ConsoleTransferHandler extends TransferHandler
{
  private ConsoleBuffer
    buffer;

  /**
   * Called from ConsoleBuffer.install to bind a new handler to that buffer.
   */
  public static void install(Viewport port, ConsoleBuffer buffer)
  {
    port.setTransferHandler(new ConsoleTransferHandler(buffer));
  }

  public ConsoleTransferHandler(ConsoleBuffer buffer)
  {
    this.buffer = buffer;
  }

  @Override
  public int getSourceActions(JComponent c)
  {
    return COPY;
  }

  @Override
  protected Transferable createTransferable(JComponent c)
  {
    String text = buffer.getSelection();

    if (text == null)
      return null;
    else
      return new StringSelection(text);
  }
}
