/*
 * Adds a time unit combo to the hot spot dialog for views whose settings carry a time scale. It
 * provides the scale panel the base layout places first, and loads and stores the combo's value
 * alongside the inherited fields.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.chart.options.TimeUnit2;
import com.zendeno.ui.settings.TimeScaleSettings;
import com.sylanex.ui.widgets.EnumComboBox;

import javax.swing.JPanel;

public abstract class HotSpotTimeSettings extends HotSpotSettings {

   private EnumComboBox<TimeUnit2> timeScale;

   protected HotSpotTimeSettings(SnapshotComparisonFrame f) {
      super(f);
   }

   /**
    * Narrowed to TimeScaleSettings so getScale and setScale are reachable here.
    */
   public abstract TimeScaleSettings getSettings();

   protected String getDifferencesTitle() {
      return "Time Differences";
   }

   @Override
   protected void load() {
      super.load();
      timeScale.setValue(getSettings().getScale());
   }

   /**
    * The scale is stored before super.apply writes the signature and difference options. Both
    * writes go to the same settings object.
    */
   @Override
   protected boolean apply() {
      getSettings().setScale(timeScale.getValue());
      return super.apply();
   }

   @Override
   protected void initComponents() {
      super.initComponents();
      timeScale = new EnumComboBox<TimeUnit2>(TimeUnit2.values());
   }

   @Override
   protected JPanel createScalePanel() {
      return createComboPanel("Time Scale", timeScale);
   }
}
