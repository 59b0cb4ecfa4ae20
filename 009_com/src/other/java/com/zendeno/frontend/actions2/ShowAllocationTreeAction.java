/*
 * Button action that calls showLiveView on the RecordingOptionsView, the counterpart of
 * ShowAllocationHotSpotsAction, which calls showSnapshotView. It has an empty icon and starts
 * disabled.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.liveness2.MemoryMessages;
import com.zendeno.frontend.liveness2.RecordingOptionsView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowAllocationTreeAction extends ButtonSpec {
   private static final Icon icon;
   private RecordingOptionsView view;

   public ShowAllocationTreeAction(RecordingOptionsView view) {
      this.view = view;
      this.setActionName(MemoryMessages.getMessage("show.allocation.tree.action"));
      this.putValue("ShortDescription", MemoryMessages.getMessage("show.allocation.tree.description"));
      this.putValue("SmallIcon", icon);
      this.setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // The view performs the switch; this action keeps no state.
      this.view.showLiveView();
   }

   static {
      icon = Resources.EMPTY_ICON;
   }
}
