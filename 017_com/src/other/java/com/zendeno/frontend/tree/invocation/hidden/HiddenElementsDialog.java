/*
 * List selection dialog over HiddenElementItems with its own dialog id and a 500 by 500 size. It
 * shows items through HiddenElementRenderer, with sorting and search turned off.
 */
package com.zendeno.frontend.tree.invocation.hidden;

import com.shared.ui.swing.DialogOwner;
import com.shared.ui.swing.ListSelectionDialog;
import com.zendeno.frontend.tree.invocation.InvocationTreeView;

public class HiddenElementsDialog extends ListSelectionDialog<HiddenElementItem> {
   private static final String dialogKey = "zendeno.views.cpu.invocation.showHiddenDialog";
   private static final int dialogWidth = 500;
   private static final int dialogHeight = 500;
   /**
    * Kept only to be handed out by getView; nothing in this class uses it.
    */
   private InvocationTreeView view;

   public HiddenElementsDialog(DialogOwner owner, InvocationTreeView view) {
      super(owner, null, "Select Hidden Elements to be Shown", "Currently hidden elements:", 500, 500);
      this.view = view;
   }

   public InvocationTreeView getView() {
      return this.view;
   }

   @Override
   protected boolean isSortingEnabled() {
      return false;
   }

   @Override
   protected int getSelectionMode() {
      return 2;
   }

   @Override
   protected void setupComponents() {
      super.setupComponents();
      // Runs after the base setup, so this renderer replaces the list's previous one.
      this.getList().setCellRenderer(new HiddenElementRenderer());
   }

   @Override
   protected String getDialogId() {
      return "zendeno.views.cpu.invocation.showHiddenDialog";
   }

   @Override
   protected boolean isSearchEnabled() {
      return false;
   }
}
