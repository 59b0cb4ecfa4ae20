/*
 * Trigger settings dialog for a graph model, built in the constructor through buildDialog.
 * layoutDialog adds the Triggers tab, which edits the trigger list, followed by the Output tab,
 * which chooses where trigger messages go.
 */
package com.zendeno.frontend.triggers.ui;

import com.app.ui.BaseDialog;
import com.zendeno.frontend.classpath.SettingsDialog;
import com.zendeno.frontend.GraphModel;

@SuppressWarnings("serial")
public class TriggerSettingsPage extends SettingsDialog {

   private static final String SETTINGS_KEY = "zendeno.sessions.triggers.settings";


   public TriggerSettingsPage(BaseDialog parent, GraphModel model) {
      super(parent, model);

      buildDialog();
   }


   @Override
   protected String getHelpKey() {
      return SETTINGS_KEY;
   }


   @Override
   protected String getDialogTitle() {
      return "Trigger Settings";
   }


   @Override
   protected void layoutDialog() {
      super.layoutDialog();

      addTab("Triggers", new TriggersPanel(this));
      addTab("Output", new OutputSettingsPanel(this));
   }

}
