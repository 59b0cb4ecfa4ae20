/*
 * Timeline-based settings panel for the threads history view, backed by the session's view filters
 * object. That object serves as its timeline settings, its overview settings and its own settings.
 * It adds an Options group after the inherited top controls, holding a locking tool tip check box
 * with help text and a link, plus a thread group names check box. Inherited values load before the
 * two check boxes and are saved after them, and the inherited save result is returned.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HelpText;
import com.zendeno.config.views.FilterViewSettings;
import com.zendeno.config.views.OverviewSettings;
import com.zendeno.config.views.TimelineSettings;
import com.zendeno.frontend.FrontendContext;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ThreadsHistorySettings extends BackgroundSettingsView {
   private static final String threadsKey = "zendeno.threads";
   private JCheckBox showToolTips;
   private JCheckBox showGroupNames;

   public ThreadsHistorySettings(FrontendContext frontend) {
      super(frontend);
      this.buildUi();
   }

   protected FilterViewSettings getThreadsSettings() {
      return this.getSessionSettings().getViewFilters();
   }

   @Override
   protected void loadSettings() {
      super.loadSettings();
      FilterViewSettings settings = this.getThreadsSettings();
      this.showToolTips.setSelected(settings.isShowLockingToolTips());
      this.showGroupNames.setSelected(settings.isShowThreadGroupNames());
   }

   @Override
   protected boolean saveSettings() {
      FilterViewSettings settings = this.getThreadsSettings();
      settings.setShowLockingToolTips(this.showToolTips.isSelected());
      settings.setShowThreadGroupNames(this.showGroupNames.isSelected());
      return super.saveSettings();
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.showToolTips = new JCheckBox("Show tool tips with stack traces from the locking history graph");
      this.showGroupNames = new JCheckBox("Show thread group names in brackets");
   }

   @Override
   protected void layoutContent() {
      super.layoutContent();
      this.setTitle("Threads History View Settings");
   }

   @Override
   protected void addTopControls(JPanel panel) {
      // Calling super first places the inherited top controls before the Options group.
      super.addTopControls(panel);
      panel.add(this.buildOptionsPanel());
   }

   private JPanel buildOptionsPanel() {
      JPanel panel = this.createGroupPanel("Options");
      // The help HTML ends with a link labeled monitor event recording that targets the
      // zendeno.threads key.
      HelpText.addWithHelp(this.showToolTips, panel, "If you record monitor events, waiting and blocking states that are above the recording threshold show a tool tip with the stack traces when you hover the mouse over them.<p>" + HelpLabel.link("monitor event recording", "zendeno.threads") + "</p>");
      panel.add(this.showGroupNames);
      return panel;
   }

   @Override
   protected TimelineSettings getTimelineSettings() {
      return this.getThreadsSettings();
   }

   @Override
   protected OverviewSettings getViewSettings() {
      return this.getThreadsSettings();
   }
}
