/*
 * Callback that places a component using the given GridBag constraints.
 */
package com.app.ui;

import java.awt.GridBagConstraints;

import javax.swing.JComponent;

public interface ComponentAdder
{
  public void addComponent(JComponent component, GridBagConstraints constraints);
}
