/*
 * Lists hidden rows in a generic element list dialog, where several ranges can be selected at once
 * and no entries can be added. It installs the cell renderer, which reads session data back
 * through getController.
 */
package com.zendeno.frontend.hiddenelements;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ElementListDialog;
import com.welneria.framework.gui.GuiUtil;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.views.cpu.calltracer.rows.HiddenElementRow;

import javax.swing.ListSelectionModel;

public class HiddenElementsDialog extends ElementListDialog<HiddenElementRow> {

   private static final int DEFAULT_WIDTH = 500;
   private static final int DEFAULT_HEIGHT = 500;

   private CallTracerView controller;

   public HiddenElementsDialog(AppFrame parent, CallTracerView controller) {
      super(parent, null, CpuMessages.getString("show.hidden.elements.title"), Messages.getString("hidden.elements.label"), DEFAULT_WIDTH, DEFAULT_HEIGHT);
      this.controller = controller;
   }

   public CallTracerView getController() {
      return controller;
   }

   @Override
   protected int getSelectionMode() {
      return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
   }

   @Override
   protected void setupComponents() {
      // The base setup must run first so that getList returns the created list before the renderer
      // is installed on it.
      super.setupComponents();
      GuiUtil.installListRenderer(getList(), new HiddenElementCellRenderer(this));
   }

   @Override
   protected boolean isAddAllowed() {
      return false;
   }
}
