/*
 * Hosts a ClassSelectionPanel in a managed window and acts as the panel's owner, so tree
 * selections drive the window's OK button and a double-click on a class calls accept. Arrays are
 * always allowed here. The panel therefore always has both a class tab and an array tab. Showing
 * the window first reloads the trees through applySelection, and getSelection then reads the
 * filter from the selected tab.
 */
package com.zendeno.frontend.classselect;

import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.ManagedWindow;

import javax.swing.JButton;
import javax.swing.JComponent;

public class ClassSelectionFrame extends ManagedWindow implements ClassSelectionPanel.SelectionOwner {
   private ClassSelectionPanel panel;

   public ClassSelectionFrame(ActiveViewHolder viewHolder, ClassDescProvider model, boolean multipleSelection) {
      // Defaults allowPackages and arrayOnly to true.
      this(viewHolder, model, multipleSelection, true, true);
   }

   public ClassSelectionFrame(ActiveViewHolder viewHolder, ClassDescProvider model, boolean multipleSelection, boolean allowPackages, boolean arrayOnly) {
      super(viewHolder);
      // allowArrays is fixed to true, so the panel always creates the array tree and uses the
      // tabbed layout.
      this.panel = new ClassSelectionPanel(this, model, multipleSelection, allowPackages, true, arrayOnly);
      this.initialize();
   }

   @Override
   public JButton getOkButton() {
      return super.getOkButton();
   }

   @Override
   public void accept() {
      // Reached from a double-click on a class node in either tree.
      this.packDialog();
   }

   @Override
   protected JComponent createContent() {
      return this.panel;
   }

   @Override
   protected String getTitle() {
      return this.panel.getTitle();
   }

   /**
    * Null when nothing suitable is selected.
    */
   public ClassFilter getSelection() {
      return this.panel.getSelectedTarget();
   }

   @Override
   public void setVisible2(boolean visible) {
      if (visible) {
         this.panel.applySelection();
      }

      super.setVisible2(visible);
   }

   @Override
   protected int getDefaultWidth() {
      return this.panel.getPreferredWidth();
   }

   @Override
   protected int getDefaultHeight() {
      return this.panel.getPreferredHeight();
   }
}
