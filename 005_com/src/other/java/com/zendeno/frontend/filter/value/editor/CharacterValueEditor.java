/*
 * Single-character editor: the field accepts at most one character, validation demands exactly
 * one, and the parsed value is that character.
 */
package com.zendeno.frontend.filter.value.editor;

import com.welneria.framework.gui.TextLengthFilter;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.filter.value.FilterType;

import javax.swing.JTextField;

public class CharacterValueEditor extends ValueEditor {

  public CharacterValueEditor() {
    super(FilterType.CHARACTER);
  }

  @Override
  protected void configureField(JTextField textField) {
    super.configureField(textField);

    TextLengthFilter.install(textField, 1);
  }

  @Override
  protected Object defaultValue() {
    // Used as the combo's prototype value when sizing it.
    return 'M';
  }

  /**
   * Throws StringIndexOutOfBoundsException on empty text, so validate should pass first.
   */
  public Character parseCharacter() {
    return getText().charAt(0);
  }

  @Override
  public void validate() throws ValidationException {
    if (getText().length() != 1)
      throw new ValidationException(HeapWalkerMessages.getString("enter.single.character.alert"), getComponent());
  }

  @Override
  public Object parseValue() {
    return parseCharacter();
  }

}
