/*
 * Supplies the owning view's selected text to Swing's copy mechanism. It is installed on the
 * canvas, so the copy action in the view's action map calls createTransferable.
 */
package com.welneria.framework.gui.richtext;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import com.welneria.framework.gui.scroll.TextCanvas;

/**
 * Transfer handler that copies the selected text of a {@link RichTextView}.
 */
public class CopyTransferHandler
extends TransferHandler
{
  private RichTextView owner;

  public static void install(TextCanvas destination, RichTextView owner)
  {
    destination.setTransferHandler(new CopyTransferHandler(owner));
  }

  public CopyTransferHandler(RichTextView owner)
  {
    this.owner = owner;
  }

  @Override
  public int getSourceActions(JComponent c)
  {
    // Copy is the only action offered, so cut and move are not possible.
    return COPY;
  }

  @Override
  protected Transferable createTransferable(JComponent c)
  {
    String selected = owner.getSelectedText();
    // A null selection means the anchor equals the caret, and returning null means nothing is
    // transferred.
    if (selected == null)
      return null;

    return new StringSelection(selected);
  }
}
