/*
 * Non-collapsible settings panel for the session's heap view: a size unit selector, a percentage
 * bar option, a percentage reference selector and a settings options panel. loadSettings and
 * saveSettings copy each value between these controls and the heap view settings, and saving
 * always reports success. The percentage bar reads the settings through a supplier, while the
 * options panel is handed the object fetched when the components are created.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.config.views.HeapViewSettings;
import com.zendeno.config.views.ViewBase;
import com.zendeno.settings.option.PercentageReference;
import com.zendeno.settings.option.SizeUnit;
import com.zendeno.frontend.FrontendContext;

import javax.swing.JPanel;

public class AllocationHotSpotSettings extends SettingsPanelBase {
   private PercentageBarOption percentageBar;
   private SegmentedSelector<PercentageReference> percentageCalc;
   private SegmentedSelector<SizeUnit> sizeScale;
   private SettingsOptionsPanel optionPanel;

   public AllocationHotSpotSettings(FrontendContext frontend) {
      super(frontend);
      this.setCollapsible(false);
      this.buildUi();
   }

   /**
    * Fetched from the session on each call; it is also the object getSettings returns.
    */
   public HeapViewSettings getHotSpotSettings() {
      return this.getSessionSettings().getHeapView();
   }

   @Override
   protected boolean saveSettings() {
      HeapViewSettings settings = this.getHotSpotSettings();
      this.percentageBar.saveCheckBoxes();
      settings.setPercentageCalculation(this.percentageCalc.getSelectedValue());
      this.optionPanel.saveOptions();
      settings.setSizeScale((SizeUnit)this.sizeScale.getSelectedValue());
      return true;
   }

   @Override
   protected void loadSettings() {
      HeapViewSettings settings = this.getHotSpotSettings();
      this.percentageBar.updateCheckBoxes();
      this.percentageCalc.setSelectedValue(settings.getPercentageCalculation());
      this.optionPanel.loadOptions();
      this.sizeScale.setSelectedValue(settings.getSizeScale());
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.percentageBar = new PercentageBarOption(this::getHotSpotSettings);
      this.percentageCalc = new SegmentedSelector<>(PercentageReference.values());
      this.sizeScale = new SegmentedSelector<>(SizeUnit.values());
      this.optionPanel = new SettingsOptionsPanel(this.getHotSpotSettings());
   }

   @Override
   protected void layoutContent() {
      super.layoutContent();
      this.setTitle("Allocation Hot Spots View Settings");
      JPanel panel = this.getContentPanel();
      panel.add(HelpText.labeled("Size Scale", this.sizeScale));
      // The percentage bar sits between the size scale and percentage reference rows, the same
      // order used in the cumulate allocations panel.
      panel.add(this.percentageBar);
      panel.add(HelpText.labeled("Percentage Calculation", this.percentageCalc));
      panel.add(this.optionPanel);
   }

   @Override
   public ViewBase getSettings() {
      return this.getHotSpotSettings();
   }
}
