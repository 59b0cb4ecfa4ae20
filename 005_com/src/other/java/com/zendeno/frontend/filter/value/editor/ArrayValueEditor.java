/*
 * Editor for a list of values of one kind. The text is parsed into a typed array whose component
 * class is the kind's value class. validate and parseValue share one parser: validate throws at
 * the first bad element, while parseValue returns null.
 */
package com.zendeno.frontend.filter.value.editor;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.filter.value.FilterType;

import java.lang.reflect.Array;

public class ArrayValueEditor extends ValueEditor<Object[]> {

  public ArrayValueEditor(FilterType type) {
    super(type);
  }

  /**
   * Swallows the validation error, so empty or malformed input gives null.
   */
  public Object[] parseOrNull() {
    try {
      return parseOrThrow();
    } catch (ValidationException e) {
      return null;
    }
  }

  @Override
  public void validate() throws ValidationException {
    parseOrThrow();
  }

  private Object[] parseOrThrow() throws ValidationException {
    FilterType type = getType();
    String[] values = type.splitValues(getText());
    // Input with no elements, such as empty CHARACTER text or ";;" for other kinds, stops here
    // with the prompt as the message.
    if (values.length == 0)
      throw new ValidationException(type.getPrompt() + ".", getComponent());

    // For INTEGER this creates an Integer[] rather than an Object[], so each parsed element must
    // match that class.
    Object[] array = (Object[])Array.newInstance(type.getValueClass(), values.length);
    for (int i = 0; i < values.length; i++) {
      String element = values[i];
      // Characters are kept as typed, so a space counts as a value; other kinds drop surrounding
      // blanks, so " 3 ; 4" gives 3 and 4.
      if (type != FilterType.CHARACTER)
        element = element.trim();
      array[i] = parseElement(element);
    }
    return array;
  }

  private Object parseElement(String text) throws ValidationException {
    FilterType type = getType();
    try {
      switch (type) {
        case LONG:
          return Long.valueOf(text);
        case INTEGER:
          return Integer.valueOf(text);
        case SHORT:
          return Short.valueOf(text);
        case BYTE:
          return Byte.valueOf(text);
        case FLOAT:
          return Float.valueOf(text);
        case DOUBLE:
          return Double.valueOf(text);
        case CHARACTER:
          // Longer text is sent through NumberFormatException so it gets the same alert as bad
          // numbers.
          if (text.length() > 1)
            throw new NumberFormatException();
          return text.charAt(0);
        case BOOLEAN:
          // Boolean.valueOf never throws; any text other than true, in any case, gives false.
          return Boolean.valueOf(text);
        default:
          // OBJECT and SCRIPT land here; this exception is not caught below and also escapes
          // parseOrNull.
          throw new RuntimeException(type.toString());
      }
    } catch (NumberFormatException e) {
      throw new ValidationException(HeapWalkerMessages.getString("0.is.not.a.valid.1.value.alert", text, type), getComponent());
    }
  }

  @Override
  protected Object defaultValue() {
    return null;
  }

  @Override
  protected String getHistoryKey() {
    // The suffix keeps list history apart from the single-value history of the same kind.
    return super.getHistoryKey() + "Array";
  }

  @Override
  public Object[] parseValue() {
    return parseOrNull();
  }

}
