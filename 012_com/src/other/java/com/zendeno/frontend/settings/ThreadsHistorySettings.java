/*
 * Extends the graph legend dialog with a background style choice for the threads history view,
 * editing the ThreadsHistoryModel taken from the main window's session. That model also serves as
 * the graph settings the superclass edits, and addBackgroundRow overrides the superclass hook to
 * add the background row.
 */
package com.zendeno.frontend.settings;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.chart.options.BackgroundStyle;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public class ThreadsHistorySettings extends GraphLegend<MainWindow> {
   private static final String SETTINGS_KEY = "zendeno.views.threads.history.settings";
   private EnumRadioGroup<BackgroundStyle> background;

   public ThreadsHistorySettings(MainWindow window) {
      super(window);
      this.initComponents();
   }

   protected ThreadsHistoryModel getSettings() {
      return this.getWindow().getSession().getSessionFirstValue();
   }

   protected String getSettingsKey() {
      return "zendeno.views.threads.history.settings";
   }

   protected void loadControls() {
      super.loadControls();
      this.background.selectKey(this.getSettings().getBackgroundStyle());
   }

   protected boolean saveControls() {
      // The background is stored before super.saveControls runs, and the superclass's result
      // becomes this method's result.
      this.getSettings().setBackgroundStyle(this.background.getSelectedKey());
      return super.saveControls();
   }

   protected void createComponents() {
      super.createComponents();
      this.background = new EnumRadioGroup<BackgroundStyle>(BackgroundStyle.values());
   }

   @Override
   protected void buildLayout() {
      super.buildLayout();
      this.setTitle("Threads History View Settings");
   }

   @Override
   protected void addBackgroundRow(JPanel contentPanel, GridBagConstraints c) {
      // Advances gridy first so the row goes below whatever the caller placed last.
      ++c.gridy;
      contentPanel.add(this.createRow("Background", this.background), c);
   }

   @Override
   protected GraphSettings getGraphSettings() {
      return this.getSettings();
   }
}
