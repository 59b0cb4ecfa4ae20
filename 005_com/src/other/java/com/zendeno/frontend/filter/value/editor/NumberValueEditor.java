/*
 * Editor for one numeric value of the given kind. Handle restricts the field to the kind's number
 * class, and parsing dispatches on the kind to the matching wrapper parser. validate turns any
 * parse failure into a ValidationException.
 */
package com.zendeno.frontend.filter.value.editor;

import com.welneria.framework.gui.Handle;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.filter.value.FilterType;

import javax.swing.JTextField;

public class NumberValueEditor extends ValueEditor {

  public NumberValueEditor(FilterType valueType) {
    super(valueType);
  }

  @Override
  protected void configureField(JTextField textField) {
    super.configureField(textField);

    Handle.install(textField, numberClass(), true, true);
  }

  private Class<? extends Number> numberClass() {
    // Unchecked cast that holds only for the numeric kinds, whose value classes extend Number.
    return (Class<? extends Number>) getType().getValueClass();
  }

  @Override
  protected Object defaultValue() {
    switch (getType()) {
      case LONG:
        return Long.MIN_VALUE;
      case INTEGER:
        return Integer.MIN_VALUE;
      case SHORT:
        return Short.MIN_VALUE;
      case BYTE:
        return Byte.MIN_VALUE;
      case FLOAT:
        return Float.MIN_VALUE;
      case DOUBLE:
        return Double.MIN_VALUE;
    }
    // The base constructor calls defaultValue, so a non-numeric kind fails here while the editor
    // is being built.
    throw new RuntimeException(getType().toString());
  }

  public Number parseNumber() {
    String text = getText();
    switch (getType()) {
      case LONG:
        return Long.parseLong(text);
      case INTEGER:
        return Integer.parseInt(text);
      case SHORT:
        return Short.parseShort(text);
      case BYTE:
        return Byte.parseByte(text);
      case FLOAT:
        return Float.parseFloat(text);
      case DOUBLE:
        return Double.parseDouble(text);
    }
    // Thrown as NumberFormatException so that validate reports a non-numeric kind as invalid
    // input.
    throw new NumberFormatException(getType().toString());
  }

  @Override
  public void validate() throws ValidationException {
    try {
      parseNumber();
    } catch (NumberFormatException e) {
      throw new ValidationException(HeapWalkerMessages.getString("enter.valid.0.value", getType()), getComponent());
    }
  }

  @Override
  public Object parseValue() {
    return parseNumber();
  }

}
