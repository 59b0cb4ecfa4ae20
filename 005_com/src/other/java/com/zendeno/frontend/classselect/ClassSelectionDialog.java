/*
 * Shows a ClassSelectionPanel in a dialog and passes itself as the panel's owner. That lets the
 * panel enable the dialog's OK button and run accept when a class is double-clicked. Making the
 * dialog visible first calls applySelection, so the trees are filled before they appear.
 * Afterwards, getCredentials and getResult read the chosen filter and the view from the panel.
 * Title and base size come from the panel.
 */
package com.zendeno.frontend.classselect;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.response.tree.CallTreeBuilder;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;

public class ClassSelectionDialog extends AbstractDialog implements ClassSelectionPanel.SelectionOwner {
   private final ClassSelectionPanel panel;

   /**
    * Enables packages, arrays and array-only mode together.
    */
   public ClassSelectionDialog(Window window, ClassDescProvider model, boolean multipleSelection) {
      this(window, model, multipleSelection, true, true, true);
   }

   public ClassSelectionDialog(Window window, ClassDescProvider model, boolean multipleSelection, boolean allowPackages, boolean allowArrays, boolean arrayOnly) {
      super(window);
      // The panel is assigned before initialize2, so the hooks below, which all read this.panel,
      // find it set.
      this.panel = new ClassSelectionPanel(this, model, multipleSelection, allowPackages, allowArrays, arrayOnly);
      this.initialize2();
   }

   @Override
   public JButton getOkButton() {
      return super.getOkButton();
   }

   @Override
   public void accept() {
      // Reached from a double-click on a class node in either tree.
      this.applySize();
   }

   @Override
   protected String createTitle() {
      return this.panel.getTitle();
   }

   @Override
   protected JComponent getScaledSavedBounds() {
      return this.panel;
   }

   /**
    * Null when the selected node gives no filter.
    */
   public ClassFilter getCredentials() {
      return this.panel.getSelectedTarget();
   }

   @Override
   public void setVisible(boolean visible) {
      // Trees are filled only when showing. Hiding skips the reload.
      if (visible) {
         this.panel.applySelection();
      }

      super.setVisible(visible);
   }

   @Override
   protected int getBaseWidth() {
      return this.panel.getPreferredWidth();
   }

   @Override
   protected int getBaseHeight() {
      return this.panel.getPreferredHeight();
   }

   public CallTreeBuilder getResult() {
      return this.panel.getResult();
   }

}
