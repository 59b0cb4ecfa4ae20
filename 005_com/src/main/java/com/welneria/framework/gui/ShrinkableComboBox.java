/*
 * GenericComboBox whose minimum width is zero, so a layout may squeeze it narrower than its items
 * while the superclass minimum height is kept.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.ComboBoxModel;

public class ShrinkableComboBox<E> extends GenericComboBox<E> {

  public ShrinkableComboBox(ComboBoxModel<E> aModel) {
    super(aModel);
  }

  public ShrinkableComboBox(E[] items) {
    super(items);
  }

  public ShrinkableComboBox(Vector<E> items) {
    super(items);
  }

  public ShrinkableComboBox() {
    super();
  }

  @Override
  public Dimension getMinimumSize() {
    Dimension min = super.getMinimumSize();
    min.width = 0;
    return min;
  }
}
