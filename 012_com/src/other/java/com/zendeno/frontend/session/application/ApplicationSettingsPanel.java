/*
 * Hosts a single GeneralSettingsPanel in the plain, untabbed area of the settings dialog and
 * forwards apply and cancel to it. Apply commits every session-type panel, while cancel refreshes
 * them and reloads the JVM list.
 */
package com.zendeno.frontend.session.application;

import com.app.ui.BaseDialog;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.classpath.SettingsDialog;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ApplicationSettingsPanel extends SettingsDialog
{
   private static final String SETTINGS_KEY = "zendeno.sessions.application.settings";
   private GeneralSettingsPanel generalPanel;

   public ApplicationSettingsPanel(BaseDialog owner, GraphModel graphModel) {
      super(owner, graphModel);
      buildDialog();
   }

   protected void buildDialog() {
      setUseTabs(false);
      super.buildDialog();
   }

   public GeneralSettingsPanel getGeneralPanel() {
      return generalPanel;
   }

   public boolean isGeneralValid() {
      return generalPanel.isMainClassType();
   }

   protected String getHelpKey() {
      return SETTINGS_KEY;
   }

   protected String getDialogTitle() {
      return "Application Settings";
   }

   protected void layoutDialog() {
      super.layoutDialog();
      JPanel panel = getPlainPanel();
      panel.setLayout(new BorderLayout());
      // generalPanel stays null until layoutDialog runs, so getGeneralPanel and isGeneralValid
      // need the dialog to have been laid out.
      panel.add(generalPanel = new GeneralSettingsPanel(this), BorderLayout.CENTER);
      addTab("General", generalPanel);
   }

   protected void onApply() {
      generalPanel.commitPanels();
   }

   protected void onCancel2() {
      generalPanel.refreshPanels();
   }
}
