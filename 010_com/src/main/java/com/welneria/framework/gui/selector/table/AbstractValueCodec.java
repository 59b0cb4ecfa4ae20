/*
 * Turns displayed text into a value and back by passing the text through unchanged, unless a
 * subclass overrides decodeText or encodeText; encode casts the value to String first.
 */
package com.welneria.framework.gui.selector.table;

import java.awt.Component;

public abstract class AbstractValueCodec<E extends EditableValue> extends ComponentEditorBase {
   public AbstractValueCodec(Component component) {
      super(component);
   }

   protected String decodeText(String displayedText) {
      return displayedText;
   }

   protected String encodeText(String underlyingValue) {
      return underlyingValue;
   }

   @Override
   protected Object decode(String displayedText) {
      return decodeText(displayedText);
   }

   @Override
   protected String encode(Object underlyingValue) {
      // A non-String value fails this cast with ClassCastException; null passes through to
      // encodeText.
      return encodeText((String) underlyingValue);
   }
}
