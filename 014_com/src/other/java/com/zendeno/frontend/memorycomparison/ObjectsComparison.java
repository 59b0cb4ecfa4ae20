/*
 * Compares object counts between two snapshots without a class selection step. Its wizard adds a
 * recording type step and then an object count options step, and parameters, settings and command
 * line options pass through them in that order. The recording type step passes the liveness mode
 * on to the count options when the user leaves it. That step's choice also decides whether
 * snapshots such as HPROF dumps are accepted.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.cli.CliOption;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.comparison.result.memory.ObjectCountModel;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;
import com.zendeno.frontend.comparison2.SnapshotComparison;
import com.zendeno.frontend.comparison.result.Comparison;
import com.zendeno.frontend.comparison.result.ComparisonInfo;
import com.zendeno.view.config.option.ObjectSource;

import java.util.List;
import java.util.Properties;

public class ObjectsComparison extends SnapshotComparison {

   public static final String NAME = "Objects";
   private RecordingTypeOptions recordingTypeOptions;
   private com.zendeno.frontend.memorycomparison.ObjectCountOptions countOptions;

   public ObjectsComparison(MemoryComparisonGroup owner) {
      super(owner);
   }

   public String getTitle() {
      return "Objects comparison";
   }

   public String getDescription() {
      return NAME;
   }

   public String getNote() {
      return "Calculates a comparison of the numbers of all allocated or recorded objects between two snapshots. " +
              "Use this comparison for an overview of the changes between two runs.";
   }

   public boolean usesSampling() {
      return true;
   }

   protected void addParameters(ComparisonInfo info) {
      super.addParameters(info);
      // Recording type parameters are stored before the count options.
      recordingTypeOptions.addParameters(info);
      countOptions.addParameters(info);
   }

   /**
    * Called from the recording type step, which passes true only when recorded objects are
    * selected.
    */
   public void setLivenessMode(boolean liveRecordedObjects) {
      countOptions.setLivenessEnabled(liveRecordedObjects);
   }

   public boolean needsAnalysis() {
      // Unlike the class based comparisons, this one reports that no analysis is needed.
      return false;
   }

   protected void createSteps(List<ComparisonWizardStep> steps) {
      super.createSteps(steps);
      recordingTypeOptions = new RecordingTypeOptions(this);
      countOptions = new ObjectCountOptions(this);
      steps.add(recordingTypeOptions);
      steps.add(countOptions);
   }

   protected Comparison createModel(ComparisonInfo info) {
      return new ObjectCountModel(info, getComparisonContext());
   }

   public int getFlags() {
      // Sets the same lowest flag bit as ClassComparison.
      return 1 | super.getFlags();
   }

   public boolean applySettings(Properties properties, ExportFormat format) {
      // Short-circuits: a failed part leaves the later steps unchanged and the result is false.
      return super.applySettings(properties, format) && recordingTypeOptions.applySettings(properties, format) && countOptions.applySettings(properties, format);
   }

   protected void addCliOptions(List<CliOption> options) {
      super.addCliOptions(options);
      recordingTypeOptions.addCliOptions(options);
      countOptions.addCliOptions(options);
   }

   /**
    * Non-ZendeNo snapshots such as HPROF dumps are accepted only with the heap snapshot source.
    */
   protected boolean allowsNonZendeNo() {
      return recordingTypeOptions.getRecordingType() == ObjectSource.HEAP_SNAPSHOT;
   }
}
