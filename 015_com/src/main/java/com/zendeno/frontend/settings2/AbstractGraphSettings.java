/*
 * Builds a non-collapsible settings panel for a tree-style trace view. The subclass supplies the
 * data object through getDataSettings. createComponents creates four controls: call tree options,
 * a time unit selector, a display threshold panel and a percentage reference selector.
 * layoutContent adds them, loadSettings fills them from the data settings and saveSettings writes
 * them back. Subclasses decide whether sampling applies and whether the threshold panel and the
 * time scale row appear.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.config.views.TraceViewSettings;
import com.zendeno.config.views.ViewBase;
import com.zendeno.settings.option.PercentageReference;
import com.zendeno.settings.option.TimeDisplayUnit;
import com.zendeno.frontend.FrontendContext;

import javax.swing.JPanel;

public abstract class AbstractGraphSettings extends SettingsPanelBase {
   private DisplayThresholdPanel treePanel;
   private CallTreeOptionsPanel sessionPanel;
   private SegmentedSelector<TimeDisplayUnit> timeScale;
   private SegmentedSelector<PercentageReference> percentage;

   protected AbstractGraphSettings(FrontendContext frontend) {
      super(frontend);
      this.setCollapsible(false);
      this.buildUi();
   }

   @Override
   public ViewBase getSettings() {
      return this.getDataSettings();
   }

   @Override
   protected void loadSettings() {
      TraceViewSettings settings = this.getDataSettings();
      this.sessionPanel.updateCheckBoxes();
      this.timeScale.setSelectedValue((TimeDisplayUnit)settings.getTimeScale());
      this.treePanel.updateFields();
      this.percentage.setSelectedValue(settings.getPercentageCalculation());
   }

   @Override
   protected boolean saveSettings() {
      TraceViewSettings settings = this.getDataSettings();
      this.sessionPanel.saveCheckBoxes();
      settings.setTimeScale((TimeDisplayUnit)this.timeScale.getSelectedValue());
      // The threshold panel is applied only after the check boxes and time scale have been
      // written. An ERROR result therefore returns false with those two already saved and only the
      // percentage reference left unsaved.
      switch(this.treePanel.applyFields()) {
      case ERROR:
         return false;
      // No break here: a change that affects the tree structure marks the panel changed and then
      // falls into default, which saves the percentage reference and returns true.
      case OK_TREE_STRUCTURE_AFFECTED:
         this.setChanged(true);
      default:
         settings.setPercentageCalculation(this.percentage.getSelectedValue());
         return true;
      }
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      // Both settings sources are passed as method references rather than as objects fetched now.
      // The two flags are evaluated once, at creation.
      this.sessionPanel = new CallTreeOptionsPanel(this::getDataSettings, ((FrontendContext)this.getFrontend())::getSessionConf, this.showsTimeScale(), this.usesSampling());
      this.timeScale = new SegmentedSelector<>(TimeDisplayUnit.values());
      this.treePanel = new DisplayThresholdPanel(this::getDataSettings);
      this.percentage = new SegmentedSelector<>(PercentageReference.values());
   }

   @Override
   protected void layoutContent() {
      super.layoutContent();
      JPanel panel = this.getContentPanel();
      panel.add(this.sessionPanel);
      // The time scale selector is always created, loaded and saved, even when this row is left
      // out of the layout.
      if (this.showsTimeScale()) {
         panel.add(HelpText.labeled("Time Scale", this.timeScale));
      }

      if (this.showsTreeOptions()) {
         panel.add(this.treePanel);
      }

      panel.add(HelpText.labeled("Percentage Calculation", this.percentage));
   }

   protected abstract TraceViewSettings getDataSettings();

   protected abstract boolean usesSampling();

   protected abstract boolean showsTreeOptions();

   /**
    * Defaults to true. Returning false hides the Time Scale row, and the same value is passed to
    * the call tree options panel.
    */
   protected boolean showsTimeScale() {
      return true;
   }
}
