/*
 * Non-collapsible settings panel for allocation-class views. It shows a size unit selector and a
 * primary measure panel and moves their values to and from the object returned by
 * getAllocationClassSettings. The title comes from getViewTitle when the content is laid out, so
 * subclasses supply only the settings object and the title text.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.config.views.AllocationClassSettings;
import com.zendeno.config.views.ViewBase;
import com.zendeno.settings.option.SizeUnit;
import com.zendeno.frontend.FrontendContext;

import javax.swing.JPanel;

public abstract class AbstractSizeScaleSettings extends DetailViewBase<FrontendContext> {
   private SegmentedSelector<SizeUnit> sizeScale;
   private PrimaryMeasurePanel extraOptions;

   protected AbstractSizeScaleSettings(FrontendContext frontend) {
      super(frontend);
      this.setCollapsible(false);
      this.buildUi();
   }

   public abstract AllocationClassSettings getAllocationClassSettings();

   protected abstract String getViewTitle();

   @Override
   protected void loadSettings() {
      AllocationClassSettings settings = this.getAllocationClassSettings();
      this.sizeScale.setSelectedValue(settings.getSizeUnit());
      // The measure panel is handed the settings object on every load and save instead of keeping
      // one from creation.
      this.extraOptions.loadMeasure(settings);
   }

   @Override
   protected boolean saveSettings() {
      AllocationClassSettings settings = this.getAllocationClassSettings();
      settings.setSizeUnit(this.sizeScale.getSelectedValue());
      this.extraOptions.saveMeasure(settings);
      // Always reports success; nothing in this panel can reject the input.
      return true;
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.sizeScale = new SegmentedSelector<>(SizeUnit.values());
      this.extraOptions = new PrimaryMeasurePanel();
   }

   @Override
   protected void layoutContent() {
      super.layoutContent();
      this.setTitle(this.getViewTitle());
      JPanel panel = this.getContentPanel();
      panel.add(HelpText.labeled("Size Scale", this.sizeScale));
      panel.add(this.extraOptions);
   }

   @Override
   public ViewBase getSettings() {
      return this.getAllocationClassSettings();
   }
}
