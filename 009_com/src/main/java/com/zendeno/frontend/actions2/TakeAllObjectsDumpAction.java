/*
 * Button action that asks an AllObjectsView to take a dump of all objects. It starts disabled and
 * disables itself on each click. reenableAfterDump turns it back on, but only once a dump has been
 * requested through it.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.liveness2.AllObjectsView;
import com.zendeno.frontend.allocation2.Messages2;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class TakeAllObjectsDumpAction extends ButtonSpec {
   private static final Icon smallIcon;
   private static final Icon largeIcon;
   public static final KeyStroke shortcut;
   private AllObjectsView dump;
   /**
    * Set true on the first click and never cleared, so reenableAfterDump does nothing until at
    * least one dump has been requested here.
    */
   private boolean dumpRequested;

   public TakeAllObjectsDumpAction(AllObjectsView allObjectDump) {
      this.dump = allObjectDump;
      this.setActionName(Messages2.getMessage("take.all.objects.dump.action"));
      this.putValue("ShortDescription", Messages2.getMessage("take.all.objects.dump.description"));
      this.putValue("SmallIcon", smallIcon);
      this.putValue("largeIcon", largeIcon);
      this.putValue("AcceleratorKey", shortcut);
      this.setToolbarText(Messages2.getMessage("all.objects.toolbar"));
      this.setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // Disabled before takeDump so a second click cannot start another dump; reenableAfterDump
      // restores it.
      this.setEnabled(false);
      this.dumpRequested = true;
      this.dump.takeDump();
   }

   /**
    * Before any request this leaves the button disabled, as the constructor set it.
    */
   public void reenableAfterDump() {
      if (this.dumpRequested) {
         this.setEnabled(true);
      }

   }

   static {
      smallIcon = Resources.getIcon("class_histogram_16.png");
      largeIcon = Resources.getIcon("class_histogram_24.png");
      shortcut = KeyStroke.getKeyStroke(65, 640);
   }
}
