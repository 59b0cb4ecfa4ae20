/*
 * Wizard step that chooses which objects are counted: all allocated objects, recorded objects or
 * objects from a heap snapshot, shown as one radio group over every ObjectSource value. The choice
 * is stored in the comparison info under OBJECT_SCOPE_KEY, and on the command line it comes from
 * the "objects" property. The step only works inside an ObjectsComparison. Leaving the step sets
 * that comparison's liveness mode, and entering it forces the heap snapshot source when either
 * chosen snapshot is an HPROF file.
 */
package com.zendeno.frontend.memorycomparison;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.cli.CliOption;
import com.zendeno.core.snapshot.AgentType;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison2.AbstractComparison;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;
import com.zendeno.frontend.comparison2.SnapshotComparison;
import com.zendeno.frontend.comparison2.SnapshotSelectionStep;
import com.zendeno.frontend.comparison.result.ComparisonInfo;
import com.zendeno.frontend.comparison.result.ParameterValue;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.view.config.option.ObjectSource;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class RecordingTypeOptions extends ComparisonWizardStep {

   /**
    * The name of both the command line option and the property that applySettings reads.
    */
   private static final String OBJECTS_KEY = "objects";

   public static final String OBJECT_SCOPE_KEY = "objectScope";
   private static final String CLASS_NAME = RecordingTypeOptions.class.getName();

   private RadioButtonGroup<ObjectSource> recordingTypes;

   public RecordingTypeOptions(AbstractComparison owner) {
      super(owner, CLASS_NAME);
      initialize();
   }

   public String getLabel() {
      return "Recording type";
   }

   public ObjectSource getRecordingType() {
      return recordingTypes.getSelectedValue();
   }

   public void addParameters(ComparisonInfo info) {
      info.getParameters().put(OBJECT_SCOPE_KEY, new ParameterValue("Objects", recordingTypes.getSelectedValue()));
   }

   public boolean applySettings(Properties properties, ExportFormat format) {
      // A value that is not a known source is reported on standard error and returns false,
      // leaving the current selection as it was.
      String objects = properties.getProperty(OBJECTS_KEY, null);
      ObjectSource selection = ObjectSource.fromXmlValue(objects);
      if (selection == null) {
         System.err.println("Could not find object scope with name \"" + objects + "\"");
         return false;
      }
      recordingTypes.setSelectedValue(selection);
      return true;
   }

   public void addCliOptions(List<CliOption> options) {
      // The allowed values are every ObjectSource value, joined with pipes.
      String content = ExportableView.joinPipeSeparated(ObjectSource.values());
      CliOption objectsOption = new CliOption(OBJECTS_KEY, content, "Compare all objects (JVMTI only) or recorded objects, or objects in the heap walker. The default is all objects for .jps files and heapwalker for HPROF files.");
      options.add(objectsOption);
   }

   @Override
   public boolean onNext() {
      // The cast ties this step to ObjectsComparison; any other owner would fail here.
      ObjectsComparison comparison = (ObjectsComparison) getComparison();
      // Liveness is enabled exactly when recorded objects are selected, and disabled for the other
      // two sources.
      comparison.setLivenessMode(recordingTypes.isSelected(ObjectSource.RECORDED_OBJECTS));
      return super.onNext();
   }

   protected void createComponents() {
      super.createComponents();
      recordingTypes = new RadioButtonGroup<ObjectSource>(ObjectSource.values());
   }

   @Override
   public void onActivate() {
      super.onActivate();
      // The current comparison's snapshot selection step gives access to the two chosen snapshot
      // files.
      SnapshotSelectionStep sst = ((SnapshotComparison) getWizard().getCurrentComparison()).ensureSteps();
      // The heap snapshot source is forced on each activation if either snapshot is an HPROF file,
      // overriding an earlier choice. Otherwise the previous choice is kept.
      if (isHprof(sst.getFirstSnapshot()) || isHprof(sst.getSecondSnapshot())) {
         recordingTypes.setSelectedValue(ObjectSource.HEAP_SNAPSHOT);
      }
   }

   private boolean isHprof(Snapshot snapshot) {
      // A snapshot that has not been chosen yet counts as not HPROF.
      if (snapshot == null) {
         return false;
      }
      // The snapshot's file is checked through AgentType.detect.
      return AgentType.detect(snapshot.getFile()) == AgentType.HPROF;
   }

   public JPanel createPanel() {
      // Rows come in pairs, a button and then its description, with an unrelated gap before the
      // second and third pairs, one pair for each source.
      JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][]unrel[][]unrel[][]"));

      addRadioOption(recordingTypes.getButton(ObjectSource.ALL_OBJECTS), ("Compares all allocated objects regardless of what objects were recorded."), panel);
      addRadioOption(recordingTypes.getButton(ObjectSource.RECORDED_OBJECTS), ("Compares all recorded objects. This option only produces meaningful results if allocation call stack recording was switched at some " + "point on in both snapshots."), panel);
      addRadioOption(recordingTypes.getButton( ObjectSource.HEAP_SNAPSHOT), ("Compares objects that are shown in the heap walker. A heap snapshot must have been taken at some point. This is the only option for " + "comparing HPROF heap dumps."), panel);
      return panel;
   }

   private void addRadioOption(JRadioButton button, String description, JPanel panel) {
      panel.add(button);
      // Each description goes on its own row, indented by the inherited gap so that it sits under
      // its button.
      panel.add(new PlainTextArea(description), "growx, gapleft " + gap);
   }

   protected String getDescription() {
      return "Choose the recording type of the objects";
   }

}
