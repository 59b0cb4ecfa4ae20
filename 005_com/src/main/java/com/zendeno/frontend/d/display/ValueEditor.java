/*
 * Exposes a typed value to get and set, plus the Swing component that edits it.
 */
package com.zendeno.frontend.d.display;

import javax.swing.JComponent;

public interface ValueEditor<E>
{
  public E getValue();

  public void setValue(E value);

  public JComponent getEditorComponent();
}
