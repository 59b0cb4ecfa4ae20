/*
 * Adds a call tree options panel in allocations mode to the aggregation options step. Each hook
 * first delegates to the superclass and then handles this panel, so the hot spot setting comes
 * after aggregation level and liveness in the parameters, the command line options and the form.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.cli.CliOption;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.views.calltree.options.CallTreeMode;
import com.zendeno.frontend.views.calltree.options.CallTreeOptionsPanel;
import com.zendeno.frontend.comparison2.AbstractComparison;
import com.zendeno.frontend.comparison.result.ComparisonInfo;
import com.zendeno.frontend.comparison.result.ParameterValue;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

public class HotSpotOptions extends AggregationOptions {

   public static final String OPTIONS_KEY = "hotspotOptions";
   private CallTreeOptionsPanel hotSpotOptions;

   public HotSpotOptions(AbstractComparison owner) {
      super(owner);
   }

   public void addParameters(ComparisonInfo info) {
      super.addParameters(info);
      // The panel's value is stored under OPTIONS_KEY, next to the inherited aggregation and
      // liveness parameters.
      info.getParameters().put(OPTIONS_KEY, new ParameterValue("Hot spot options", hotSpotOptions.getValue()));
   }

   public void addCliOptions(List<CliOption> options) {
      super.addCliOptions(options);
      hotSpotOptions.addCliOptions(options);
   }

   public boolean applySettings(Properties properties, ExportFormat format) {
      // If the inherited settings fail, the hot spot panel is never touched.
      if (!super.applySettings(properties, format)) {
         return false;
      }
      if (!hotSpotOptions.applySettings(properties)) {
         return false;
      }
      return true;
   }

   protected void createComponents() {
      super.createComponents();
      // This must run before the other methods here, because all of them dereference
      // hotSpotOptions.
      hotSpotOptions = new CallTreeOptionsPanel(CallTreeMode.ALLOCATIONS);
   }

   public JPanel createPanel() {
      JPanel panel = super.createPanel();
      addParameter("Hot spot options", hotSpotOptions, panel);
      return panel;
   }

}
