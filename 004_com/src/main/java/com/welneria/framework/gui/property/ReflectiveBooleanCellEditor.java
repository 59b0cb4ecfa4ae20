/*
 * Edits boolean cells through the inherited check box, placed at the west edge of an opaque panel
 * that is returned as the editor component. configureCheckBox builds the panel after the
 * superclass has set up the check box. getTableCellEditorComponent recolours the panel for each
 * edit. The panel overrides processKeyBinding and forwards each key binding to the check box, so
 * key strokes delivered to the panel act on the box. The forwarding uses JComponent's protected
 * processKeyBinding, looked up once by reflection.
 */
package com.welneria.framework.gui.property;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public class ReflectiveBooleanCellEditor extends BooleanCheckBoxCellEditor {
   /**
    * Resolved once when the class loads. It stays null if the method cannot be found or made
    * accessible, and in that case the panel handles no key bindings at all.
    */
   private static final Method processKeyBindingMethod = findProcessKeyBindingMethod();
   private JPanel panel;

   private static Method findProcessKeyBindingMethod() {
      try {
         Method method = JComponent.class.getDeclaredMethod("processKeyBinding",
                                                            KeyStroke.class,
                                                            KeyEvent.class,
                                                            Integer.TYPE,
                                                            Boolean.TYPE);
         // The method is protected in JComponent, so it can only be called on another component
         // after access checks are turned off.
         method.setAccessible(true);
         return method;
      }
      catch (Exception e) {
         return null;
      }
   }

   @Override
   protected void configureCheckBox() {
      super.configureCheckBox();

      // The wrapping panel forwards its key bindings to the check box.
      panel = new JPanel() {
         @Override
         protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
                                             int condition, boolean pressed) {
            if (processKeyBindingMethod != null) {
               try {
                  // The binding goes to the check box with the same four arguments. The boxed
                  // result tells the caller whether the binding was consumed, and any reflective
                  // failure falls through to "not handled".
                  return (Boolean)processKeyBindingMethod.invoke(_checkBox,
                                                                      ks,
                                                                      e,
                                                                      condition,
                                                                      pressed);
               }
               catch (Exception ignored) { }
            }
            return false;
         }
      };
      panel.setOpaque(true);
      panel.setLayout(new BorderLayout());
      // The panel takes no focus itself; it only carries colours and forwards key bindings to the
      // check box.
      panel.setFocusable(false);
      panel.add(_checkBox, BorderLayout.WEST);
   }

   @Override
   public Component getTableCellEditorComponent(final JTable table,
                                                final Object value,
                                                final boolean labelSelected,
                                                final int row,
                                                final int column) {
      super.getTableCellEditorComponent(table, value, labelSelected, row,
                                        column);

      // The panel fills the cell, so it takes the table's selection or normal colours and font.
      // The check box itself is coloured by the superclass call above.
      if (labelSelected) {
         JideSwingUtilities.installColorsAndFont(panel,
                                                 table.getSelectionBackground(),
                                                 table.getSelectionForeground(),
                                                 table.getFont());
      }
      else {
         JideSwingUtilities.installColorsAndFont(panel,
                                                 table.getBackground(),
                                                 table.getForeground(),
                                                 table.getFont());
      }

      return panel;
   }
}
