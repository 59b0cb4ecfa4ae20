/*
 * Edits a table cell in a text field that selects all of its text whenever it gains focus, except
 * just after a temporary focus loss. createTextField registers this editor as the field's focus
 * listener, so focusLost stores whether each loss was temporary and the next focusGained reads
 * that flag. wrapInPanel places an editor component in a transparent panel that hands any focus it
 * receives on to the text field.
 */
package com.welneria.framework.gui.property;

import com.jidesoft.grid.TextFieldCellEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FocusSelectingTextFieldEditor extends TextFieldCellEditor implements FocusListener {
   // whether the last focus loss of the text field was temporary
   private boolean temporaryFocusLoss;

   public FocusSelectingTextFieldEditor() {
      this(String.class);
   }

   public FocusSelectingTextFieldEditor(Class type) {
      super(type);
   }

   @Override
   protected JTextField createTextField() {
      JTextField result = super.createTextField();
      result.addFocusListener(this);
      return result;
   }

   protected JPanel wrapInPanel(Component editor) {
      JPanel result = new JPanel(new BorderLayout());
      result.setOpaque(false);
      result.add(editor, BorderLayout.CENTER);

      addFocusRedirect(result);

      return result;
   }

   protected void addFocusRedirect(final JComponent panel) {
      // Focus gained by the component is passed on to the text field.
      panel.setFocusable(true);
      panel.addFocusListener(new FocusAdapter() {
         @Override
         public void focusGained(FocusEvent e) {
            _textField.requestFocus();
         }
      });
   }

   @Override
   public void focusGained(FocusEvent e) {
      // The flag starts false, so the first focus selects everything; for example, text "abc" gets
      // a selection from 0 to 3. After a temporary loss, the earlier caret and selection are left
      // as they were.
      if (!temporaryFocusLoss) {
         _textField.setSelectionStart(0);
         _textField.setSelectionEnd(_textField.getText().length());
         _textField.requestFocus();
      }
   }

   @Override
   public void focusLost(FocusEvent e) {
      temporaryFocusLoss = e.isTemporary();
   }
}
