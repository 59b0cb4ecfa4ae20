/*
 * Non-collapsible settings panel with five check boxes in a Show Threads group, each mapped
 * one-to-one to a boolean in the object from getMonitorSettings. That object is the session's
 * exception view settings. loadSettings copies each boolean into its box, saveSettings copies each
 * box back and always returns true, and getSettings returns the same object.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.config.views.ExceptionViewSettings;
import com.zendeno.config.views.ViewBase;
import com.zendeno.frontend.FrontendContext;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ThreadsMonitorSettings extends DetailViewBase<FrontendContext> {
   private JCheckBox showRunnable;
   private JCheckBox showWaiting;
   private JCheckBox showBlocked;
   private JCheckBox showNetIO;
   private JCheckBox showDead;

   public ThreadsMonitorSettings(FrontendContext frontend) {
      super(frontend);
      this.setCollapsible(false);
      this.buildUi();
   }

   @Override
   public ViewBase getSettings() {
      return this.getMonitorSettings();
   }

   /**
    * Looked up from the session on each call, so load and save each work on the object current at
    * that moment.
    */
   protected ExceptionViewSettings getMonitorSettings() {
      return this.getSessionSettings().getExceptionView();
   }

   @Override
   protected void loadSettings() {
      // Load and save pair the boxes and properties identically; the net I/O box maps to the
      // ShowNetIo property.
      ExceptionViewSettings settings = this.getMonitorSettings();
      this.showRunnable.setSelected(settings.isShowRunnable());
      this.showWaiting.setSelected(settings.isShowWaiting());
      this.showBlocked.setSelected(settings.isShowBlocked());
      this.showNetIO.setSelected(settings.isShowNetIo());
      this.showDead.setSelected(settings.isShowDead());
   }

   @Override
   protected boolean saveSettings() {
      ExceptionViewSettings settings = this.getMonitorSettings();
      settings.setShowRunnable(this.showRunnable.isSelected());
      settings.setShowWaiting(this.showWaiting.isSelected());
      settings.setShowBlocked(this.showBlocked.isSelected());
      settings.setShowNetIo(this.showNetIO.isSelected());
      settings.setShowDead(this.showDead.isSelected());
      return true;
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.showRunnable = new JCheckBox("Show runnable threads");
      this.showWaiting = new JCheckBox("Show waiting threads");
      this.showBlocked = new JCheckBox("Show blocked threads");
      this.showNetIO = new JCheckBox("Show threads in net I/O");
      this.showDead = new JCheckBox("Show dead threads");
   }

   @Override
   protected void layoutContent() {
      super.layoutContent();
      this.setTitle("Threads Monitor View Settings");
      JPanel panel = this.getContentPanel();
      panel.add(this.buildShowThreadsPanel());
   }

   private JPanel buildShowThreadsPanel() {
      // Check boxes are added in declaration order, which is their display order.
      JPanel panel = this.createGroupPanel("Show Threads");
      panel.add(this.showRunnable);
      panel.add(this.showWaiting);
      panel.add(this.showBlocked);
      panel.add(this.showNetIO);
      panel.add(this.showDead);
      return panel;
   }
}
