/*
 * A JComboBox subclass with the same four constructors as JComboBox, plus static helpers that set
 * the renderer or the prototype display value on any combo box, typed or raw.
 */
package com.welneria.framework.gui;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;

public class ComboBoxBase<E> extends JComboBox<E>
{
	public static <E> void applyRenderer(JComboBox<E> comboBox, ListCellRenderer renderer) {
		comboBox.setRenderer(renderer);
	}
  public static <E> void applyRenderer2(JComboBox comboBox, ListCellRenderer renderer)
  {
    comboBox.setRenderer(renderer);
  }

  /**
   * The prototype value makes the combo box size itself as if it held this string, rather than
   * measuring its items.
   */
  public static void applyPrototypeValue(JComboBox comboBox, String value)
  {
    comboBox.setPrototypeDisplayValue(value);
  }

  public ComboBoxBase(ComboBoxModel<E> aModel)
  {
    super(aModel);
  }

  public ComboBoxBase(E[] items)
  {
    super(items);
  }

  public ComboBoxBase(Vector<E> items)
  {
    super(items);
  }

  public ComboBoxBase()
  {
    super();
  }
  
  @Override public void setRenderer(ListCellRenderer renderer) {
  	super.setRenderer(renderer);
  }

}
