/*
 * Free-text editor for OBJECT filters. Any non-empty text is valid and is returned unchanged,
 * surrounding blanks included.
 */
package com.zendeno.frontend.filter.value.editor;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.filter.value.FilterType;

public class StringValueEditor extends ValueEditor {

  public StringValueEditor() {
    super(FilterType.OBJECT);
  }

  @Override
  protected Object defaultValue() {
    // A single-space prototype for sizing.
    return " ";
  }

  public String parseString() {
    return getText();
  }

  @Override
  public void validate() throws ValidationException {
    if (getText().length() == 0)
      throw new ValidationException(HeapWalkerMessages.getString("enter.string.alert"), getComponent());
  }

  @Override
  public Object parseValue() {
    return parseString();
  }

}
