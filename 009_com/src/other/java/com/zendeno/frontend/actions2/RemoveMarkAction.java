/*
 * Button action that calls updateMark(true) on the liveness controls, the counterpart of
 * MarkCurrentValuesAction's updateMark(false). It uses the plain Messages bundle and an empty
 * icon, and it starts disabled.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.liveness2.LivenessControls;

import java.awt.event.ActionEvent;

public class RemoveMarkAction extends ButtonSpec {
   private LivenessControls mark;

   public RemoveMarkAction(LivenessControls mark) {
      this.mark = mark;
      this.setActionName(Messages.getMessage("remove.mark.action"));
      this.putValue("ShortDescription", Messages.getMessage("remove.mark.description"));
      this.putValue("SmallIcon", Resources.EMPTY_ICON);
      this.setToolbarText(Messages.getMessage("remove.mark.toolbar"));
      // Stays disabled until its owner enables it; a click then passes true to updateMark.
      this.setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.mark.updateMark(true);
   }
}
