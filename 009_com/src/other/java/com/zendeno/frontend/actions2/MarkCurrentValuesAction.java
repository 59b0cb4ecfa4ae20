/*
 * Button action that calls updateMark(false) on the liveness controls. It is the counterpart of
 * RemoveMarkAction, which passes true to the same method. It starts disabled and carries small and
 * large mark icons with localized texts.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.liveness2.LivenessControls;
import com.zendeno.frontend.liveness2.MemoryMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class MarkCurrentValuesAction extends ButtonSpec {
   private static final Icon markSmallIcon = Resources.getIcon("mark_16.png");
   private static final Icon markLargeIcon = Resources.getIcon("mark_24.png");
   private LivenessControls values;

   public MarkCurrentValuesAction(LivenessControls values) {
      this.values = values;
      this.setActionName(MemoryMessages.getMessage("mark.current.values.action"));
      this.putValue("ShortDescription", MemoryMessages.getMessage("mark.current.values.description"));
      this.putValue("SmallIcon", markSmallIcon);
      this.putValue("largeIcon", markLargeIcon);
      this.setToolbarText(MemoryMessages.getMessage("mark.current.values.toolbar"));
      // Starts disabled; its owner must enable it before a click reaches the controls.
      this.setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // The false argument is the only difference from the call RemoveMarkAction makes.
      this.values.updateMark(false);
   }
}
