/*
 * Editor contract: a value that can be read and set, plus the Swing component that edits it.
 */
package com.zendeno.frontend.export;

import javax.swing.JComponent;

public interface ComponentSource {

  public Object getValue();

  public void setValue(Object value);

  public JComponent getEditorComponent();

}
