/*
 * Base for comparisons that are limited to a class or package selection. It adds a class selection
 * step and a subclass-made options step to the wizard, and it routes parameters, command line
 * options and settings through both steps in that order. The selection step takes its class
 * registry from each loaded or changed snapshot, and the snapshot data is loaded first.
 * createSteps must run before the other hooks, because they use the two steps it builds.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.cli.CliOption;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.snapshot.ClassRegistry;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;
import com.zendeno.frontend.comparison2.SnapshotComparison;
import com.zendeno.frontend.comparison.result.ComparisonInfo;
import com.zendeno.frontend.comparison.result.ParameterValue;

import java.util.List;
import java.util.Properties;

public abstract class ClassComparison extends SnapshotComparison {

   public static final String FIRST_SELECTION_KEY = "firstClassSelection";
   public static final String SECOND_SELECTION_KEY = "secondClassSelection";
   private ClassSelection firstSelection;
   private AggregationOptions options;

   protected ClassComparison(MemoryComparisonGroup owner) {
      super(owner);
   }

   protected void createSteps(List<ComparisonWizardStep> steps) {
      super.createSteps(steps);
      // The step is told whether one selection may serve both snapshots.
      firstSelection = new ClassSelection(this, allowsSharedSelection());
      options = createOptions();
      steps.add(firstSelection);
      steps.add(options);
   }

   public ClassSelection getFirstSelection() {
      return firstSelection;
   }

   public AggregationOptions getOptions() {
      return options;
   }

   protected abstract AggregationOptions createOptions();

   protected boolean allowsSharedSelection() {
      return true;
   }

   protected void addParameters(ComparisonInfo info) {
      super.addParameters(info);
      boolean sameAsFirst = firstSelection.isSameAsFirst();
      // A shared selection is stored once, under the first key and with no suffix. Separate
      // selections store the first with " for snapshot 1" and add the second key with " for
      // snapshot 2".
      putSelectionSetting(info, FIRST_SELECTION_KEY, firstSelection.getFirstSelection(), (sameAsFirst ? "" : " for snapshot 1"));
      if (!sameAsFirst) {
         putSelectionSetting(info, SECOND_SELECTION_KEY, firstSelection.getSecondSelection(), " for snapshot 2");
      }
      options.addParameters(info);
   }

   public int getFlags() {
      // Sets the lowest flag bit on top of the inherited flags.
      return 1 | super.getFlags();
   }

   protected void addCliOptions(List<CliOption> options) {
      super.addCliOptions(options);
      firstSelection.addCliOptions(options);
      this.options.addCliOptions(options);
   }

   public boolean applySettings(Properties properties, ExportFormat format) {
      // Short-circuits: once an earlier part fails, later steps get none of their settings and the
      // result is false.
      return super.applySettings(properties, format) && firstSelection.applySettings(properties) && this.options.applySettings(properties, format);
   }

   private void putSelectionSetting(ComparisonInfo info, String key, ClassFilter filter, String suffix) {
      info.getParameters().put(key, new ParameterValue("Class selection" + suffix, filter));
   }

   public boolean usesSampling() {
      return true;
   }

   public boolean needsAnalysis() {
      return true;
   }

   protected void onSnapshotLoaded(SnapshotData data) {
      super.onSnapshotLoaded(data);
      // On first load the registry is set; later snapshot changes call updateRegistry instead.
      firstSelection.setRegistry(snapshotSelection(data));
   }

   protected void onSnapshotChanged(SnapshotData data) {
      super.onSnapshotChanged(data);
      firstSelection.updateRegistry(snapshotSelection(data));
   }

   private ClassRegistry snapshotSelection(SnapshotData data) {
      // The data is loaded before its registry is read.
      data.load();
      return data.getRegistry();
   }
}
