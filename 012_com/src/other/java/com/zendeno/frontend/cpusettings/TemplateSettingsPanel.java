/*
 * Settings dialog that hosts a single ProfilingSettingsPanel as its General tab, with the apply
 * button hidden. It passes itself to that panel, which takes the selection and owner windows from
 * it. It hands changeability and cancel handling to that panel.
 */
package com.zendeno.frontend.cpusettings;

import com.app.ui.BaseDialog;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.classpath.SettingsDialog;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class TemplateSettingsPanel extends SettingsDialog
{
   private static final String SETTINGS_ID = "zendeno.sessions.profiling.settings";

   private ProfilingSettingsPanel settingsPanel;

   public TemplateSettingsPanel(BaseDialog parent, GraphModel frontend)
   {
      super(parent, frontend);

      setupUi();
   }

   /**
    * True only after a template pick or a saved customization since the last load. settingsPanel
    * exists only once layoutDialog has run.
    */
   public boolean isChangeable()
   {
      return settingsPanel.isCustomized();
   }

   protected void setupUi()
   {
      setApplyVisible(false);

      super.setupUi();
   }

   protected String getSettingsKey()
   {
      return SETTINGS_ID;
   }

   protected String getTitle()
   {
      return "Template Settings";
   }

   protected void layoutDialog()
   {
      super.layoutDialog();

      JPanel c = getContentPanel();
      c.setLayout(new BorderLayout());

      settingsPanel = new ProfilingSettingsPanel(this);
      c.add(settingsPanel, BorderLayout.CENTER);
      addTab("General", settingsPanel);
   }

   protected void onCancel2()
   {
      // Cancel reloads the template list so the combo box again matches the selection's template.
      settingsPanel.refresh();
   }
}
