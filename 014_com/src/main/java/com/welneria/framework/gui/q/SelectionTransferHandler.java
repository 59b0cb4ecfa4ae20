package com.welneria.framework.gui.q;

import com.welneria.framework.gui.scroll.Canvas;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * TransferHandler implementation for a TextView control.
 * Only copying is supported; the exported data is the view's
 * selected text.
 */
public class SelectionTransferHandler extends TransferHandler {
  
  private TextView view;

  public static void install(Canvas c, TextView v) {
    c.setTransferHandler(new SelectionTransferHandler(v));
  }

  public SelectionTransferHandler(TextView view) {
    this.view = view;
  }

  @Override
  public int getSourceActions(JComponent c) {
    return TransferHandler.COPY;
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    String text = view.getSelectedText();
    if (text == null) {
      return null;
    } else {
      return new StringSelection(text);
    }
  }
}
