/*
 * Configures the generic entry dialog for named trigger sets with their item names, icon and help
 * key. TriggerListPanel opens it in OPEN mode to add a set's triggers to the current list, so that
 * mode is labelled Add; other modes keep the superclass name.
 */
package com.zendeno.frontend.triggers.ui;

import com.app.ui.BaseDialog;
import com.A.A.B.chooser.DialogMode;
import com.A.A.B.chooser.EntryDialog;
import com.zendeno.frontend.core.classpath.Icons;
import com.zendeno.frontend.triggers.IdentifiedItem;

import javax.swing.Icon;

@SuppressWarnings("serial")
public class TriggerSetHandler extends EntryDialog<IdentifiedItem> {

   private static final String SETS_KEY = "zendeno.sessions.triggers.sets";


   public TriggerSetHandler(BaseDialog parent) {
      super(parent);
   }


   @Override
   protected String getItemName(boolean multiple) {
      return multiple ? "trigger sets" : "trigger set";
   }


   @Override
   protected Icon getEntryIcon() {
      return Icons.TRIGGERS_ICON;
   }


   @Override
   protected String getHelpKey() {
      return SETS_KEY;
   }


   @Override
   protected String getModeName(DialogMode mode) {
      if (mode == DialogMode.OPEN) {
         return "Add";
      }
      return super.getModeName(mode);
   }

}
