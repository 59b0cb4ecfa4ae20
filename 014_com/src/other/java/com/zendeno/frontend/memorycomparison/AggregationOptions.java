/*
 * Wizard step that collects an aggregation level and a liveness mode for a snapshot comparison,
 * either from two combo boxes in its panel or from properties given on the command line.
 * createComponents makes both boxes and every other method reads them, so it has to run first. The
 * livenessEnabled flag decides whether the liveness choice reaches the comparison info. Subclasses
 * change the aggregation box and the offered command line option through supportsLiveness and
 * getLivenessCliOption.
 */
package com.zendeno.frontend.memorycomparison;

import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.comparison2.AbstractComparison;
import com.zendeno.frontend.comparison2.ViewParametersStep;
import com.zendeno.frontend.comparison.result.ComparisonInfo;
import com.zendeno.frontend.comparison.result.ParameterValue;
import com.zendeno.frontend.memory.MemoryTypeComboBox;
import com.zendeno.frontend.ui.widgets.AggregationLevelComboBox;
import com.zendeno.frontend.widgets.ExportableView;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AggregationOptions extends ViewParametersStep {

   public static final String LIVENESS_KEY = "livenessType";
   private AggregationLevelComboBox aggregationPanel;
   private MemoryTypeComboBox livenessPanel;
   /**
    * Starts as true in the constructor, and only setLivenessEnabled changes it.
    */
   private boolean livenessEnabled;

   public AggregationOptions(AbstractComparison comparisonView) {
      super(comparisonView);
      this.livenessEnabled = true;
   }

   protected void createComponents() {
      super.createComponents();
      // The box is told whether liveness is supported; ObjectCountOptions turns this off.
      aggregationPanel = new AggregationLevelComboBox(supportsLiveness());
      livenessPanel = new MemoryTypeComboBox();
   }

   public void setLivenessType(ObjectScope type) {
      livenessPanel.setSelectedItem(type);
   }

   /**
    * Disabling greys out the liveness box and resets it to its first entry, so a later enable
    * starts from that entry.
    */
   public void setLivenessEnabled(boolean liverecordedobjects) {
      this.livenessEnabled = liverecordedobjects;
      MemoryTypeComboBox panel = getLivenessPanel();
      panel.setEnabled(liverecordedobjects);
      if (!liverecordedobjects) {
         panel.setSelectedIndex(0);
      }
   }

   public void addParameters(ComparisonInfo info) {
      info.getParameters().put("aggregationLevel", new ParameterValue("Aggregation", aggregationPanel.getSelectedLevel()));
      // With liveness disabled no liveness parameter is stored at all, not even the reset first
      // entry.
      if (livenessEnabled) {
         info.getParameters().put(LIVENESS_KEY, new ParameterValue("Liveness type",
                 livenessPanel.getSelectedType()));
      }
   }

   protected MemoryTypeComboBox getLivenessPanel() {
      return livenessPanel;
   }

   public JPanel createPanel() {
      JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]"));
      panel.add(new PlainTextArea("Please specify the following parameters that are necessary in order to calculate the snapshot comparison:\n"),
              "growx, spanx");
      addParameter("Aggregation level", aggregationPanel, panel);
      // The liveness box is laid out in every case; disabling it only greys it out.
      addParameter("Liveness mode", livenessPanel, panel);
      return panel;
   }

   public void addCliOptions(List<CliOption> options) {
      super.addCliOptions(options);
      CliOption livenessOption = getLivenessCliOption();
      // The subclass picks the aggregation option, and the shared liveness option is always added
      // after it.
      options.add(livenessOption);
      options.add(ExportableView.livenessOption);
   }

   protected CliOption getLivenessCliOption() {
      return ExportableView.aggregationMethodsOption;
   }

   public boolean applySettings(Properties view, ExportFormat format) {
      // Properties are read in a fixed order: "aggregation" and then "liveness". The first value
      // that does not map to a known level or scope is reported on standard error and returns
      // false. A failing liveness value therefore leaves the aggregation box already changed.
      if (!super.applySettings(view, format)) {
         return false;
      }

      String property = view.getProperty("aggregation", null);
      AggregationLevel level = AggregationLevel.fromXmlValue(property);
      if (level == null) {
         System.err.println("Could not find aggregation level with name \"" + property + "\"");
         return false;
      }
      aggregationPanel.setSelectedItem(level);

      String liveness = view.getProperty("liveness", null);
      ObjectScope livenessLevel = ObjectScope.fromKey(liveness);
      if (livenessLevel == null) {
         System.err.println("Could not find liveness mode with name \"" + liveness + "\"");
         return false;
      }
      livenessPanel.setSelectedItem(livenessLevel);
      return true;
   }

   protected boolean supportsLiveness() {
      return true;
   }

}
