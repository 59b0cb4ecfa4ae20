/*
 * Triggers tab: a caption above a TriggerListPanel that fills the rest of the space. onCreated
 * loads the session's triggers into the list, and isInputValid writes the list back without ever
 * failing.
 */
package com.zendeno.frontend.triggers.ui;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.classpath.SettingsEditorBase;
import com.zendeno.frontend.triggers.SessionTriggerSettings;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class TriggersPanel extends SettingsEditorBase {

   private static final String SETTINGS_KEY = "zendeno.sessions.triggers.settings";

   private TriggerListPanel triggerList;


   public TriggersPanel(TriggerSettingsPage parent) {
      super(parent);

      createList();
      buildLayout();
      registerListeners();
   }


   // #####################################################################
   // Component initialization

   private void createList() {
      triggerList = new TriggerListPanel(this);
   }


   // #################################################################################################
   // Layout building

   private void buildLayout() {
      // The caption row keeps its preferred height and the list row takes all the remaining space.
      setLayout(new MigLayout("fill, insets 0", "[fill]", "[pref]rel[grow,fill]"));

      add(new JLabel("Triggers defined for the current session:"), "wrap");
      add(triggerList);

      FrontendUtil.enableHelp(this, SETTINGS_KEY);
   }


   // #################################################################################################
   // Event handling

   private void registerListeners() {
   }


   // #################################################################################################
   // Superclass overrides

   public boolean isInputValid() {
      // Copies the list into the session's trigger settings on every call and always returns true.
      getSettings().getSession().getTriggerSettings().setTriggers(triggerList.getItemList());

      return true;
   }


   protected void onCreated() {
      super.onCreated();

      SessionTriggerSettings triggerSettings = getSettings().getSession().getTriggerSettings();

      // Loads the stored triggers once the editor is created. Edits then stay in the list until
      // isInputValid stores them.
      triggerList.setItems(triggerSettings.getTriggers());
   }

}
