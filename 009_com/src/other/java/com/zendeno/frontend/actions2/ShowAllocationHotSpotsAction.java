/*
 * Button action that calls showSnapshotView on the RecordingOptionsView. It has an empty icon,
 * keeps no state of its own and starts disabled.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.liveness2.MemoryMessages;
import com.zendeno.frontend.liveness2.RecordingOptionsView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowAllocationHotSpotsAction extends ButtonSpec {
   private static final Icon icon;
   private RecordingOptionsView view;

   public ShowAllocationHotSpotsAction(RecordingOptionsView view) {
      this.view = view;
      this.setActionName(MemoryMessages.getMessage("show.allocation.hot.spots.action"));
      this.putValue("ShortDescription", MemoryMessages.getMessage("show.allocation.hot.spots.description"));
      this.putValue("SmallIcon", icon);
      this.setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // The view performs the whole switch; this action only forwards the click.
      this.view.showSnapshotView();
   }

   static {
      icon = Resources.EMPTY_ICON;
   }
}
