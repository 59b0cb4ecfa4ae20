/*
 * Toolbar action that passes its trigger to the owning heap walker view's confirmAndRefresh. It
 * carries a localized name, description, toolbar text and two icons, and it starts disabled.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SnapshotAction extends ToolbarAction {
   /**
    * The small icon is public and readable from other classes; both icons load once, when the
    * class is initialized.
    */
   public static final Icon SMALL_ICON = FrontendUtil.loadImage("snapshot_16.png");
   private static final Icon LARGE_ICON = FrontendUtil.loadImage("snapshot_24.png");
   private HeapWalkerView owner;

   public SnapshotAction(HeapWalkerView owner) {
      this.owner = owner;
      this.putValue("Name", FrontendMessages.getMessage("take.heap.snapshot.action"));
      this.putValue("ShortDescription", FrontendMessages.getMessage("take.heap.snapshot.description"));
      this.putValue("SmallIcon", SMALL_ICON);
      this.putValue("largeIcon", LARGE_ICON);
      this.setToolbarText(FrontendMessages.getMessage("take.heap.snapshot.toolbar"));
      this.setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.owner.confirmAndRefresh();
   }
}
