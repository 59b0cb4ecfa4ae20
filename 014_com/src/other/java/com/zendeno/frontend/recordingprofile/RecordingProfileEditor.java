/*
 * Edits one recording profile inside the profile list, using check boxes for the main recording
 * kinds, one ProbeSelector per ConfigCategory and a bar for the estimated recording overhead.
 * buildContent reads the profile's probe names into the boxes and selectors. applySelectionColors
 * writes the whole selection back as a new name list, so both methods must use the same ids. Box
 * and selector changes go through refreshCell, which commits, recomputes the overhead and
 * refreshes the cell. The method statistics and call tracer boxes are enabled only while CPU data
 * is selected.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.listedit.EditList;
import com.welneria.framework.gui.listedit.ValueCellPanel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session.RecordingOverhead;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.settings.ProbeType;
import com.zendeno.export.MessageFlag;
import com.zendeno.export.RecordingProfile;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * The cell panel editor used for one recording profile list entry.
 */
public class RecordingProfileEditor extends ValueCellPanel<RecordingProfile> {
   /**
    * These are the component names of the check boxes, and most also serve as the stored probe
    * ids. The memory box is stored as "alloc", and the custom probes box is stored under
    * ProbeType.ALL_CUSTOM's name.
    */
   public static final String CPU_KEY = "cpu";
   public static final String METHOD_STATISTICS_KEY = "methodStatistics";
   public static final String CALL_TRACER_KEY = "callTracer";
   public static final String MEMORY_KEY = "memory";
   public static final String MONITORS_KEY = "monitors";
   public static final String COMPLEXITY_KEY = "complexity";
   public static final String CUSTOM_PROBES_KEY = "customProbes";

   private JCheckBox cpuBox;
   private JCheckBox methodStatisticsBox;
   private JCheckBox callTracerBox;
   private JCheckBox memoryBox;
   private JCheckBox monitorsBox;
   private JCheckBox complexityBox;
   private JCheckBox customProbesBox;
   private JProgressBar overheadBar;
   /**
    * Holds one selector per ConfigCategory. EnumMap iterates in enum order, which fixes the order
    * of loading, collecting and layout.
    */
   private EnumMap<ConfigCategory, ProbeSelector> editors = Maps.newEnumMap(ConfigCategory.class);

   public RecordingProfileEditor(RecordingProfileList owner) {
      super(owner);
   }

   @Override
   protected int getLeftPadding() {
      return 32;
   }

   protected RecordingProfileList getOwner() {
      return (RecordingProfileList) super.getList();
   }

   @Override
   protected void createRenderer() {
      super.createRenderer();
      cpuBox = styleComponent(new JCheckBox("CPU data"));
      cpuBox.setName(CPU_KEY);
      methodStatisticsBox = styleComponent(new JCheckBox("Method statistics"));
      methodStatisticsBox.setName(METHOD_STATISTICS_KEY);
      callTracerBox = styleComponent(new JCheckBox("Call tracer"));
      callTracerBox.setName(CALL_TRACER_KEY);
      memoryBox = styleComponent(new JCheckBox("Allocation call stacks"));
      memoryBox.setName(MEMORY_KEY);
      monitorsBox = styleComponent(new JCheckBox("Monitor recording"));
      monitorsBox.setName(MONITORS_KEY);
      complexityBox = styleComponent(new JCheckBox("Complexity data"));
      complexityBox.setName(COMPLEXITY_KEY);
      customProbesBox = styleComponent(new JCheckBox("Custom probes"));
      customProbesBox.setName(CUSTOM_PROBES_KEY);

      for (ConfigCategory category : ConfigCategory.values()) {
         editors.put(category, new ProbeSelector(category, this));
      }
      overheadBar = new JProgressBar();
   }

   @Override
   protected void refreshCell() {
      // Order matters here: commit runs before updateOverhead, which computes the estimate from
      // the profile returned by getValue.
      commit();
      updateOverhead();
      super.refreshCell();
   }

   private void updateOverhead() {
      RecordingProfile settings = getValue();
      // The estimate's log score becomes the bar value. The bar keeps JProgressBar's default range
      // of 0 to 100, and values outside it are clamped.
      overheadBar.setValue(RecordingOverhead.create(settings).getLogScore());
   }

   @Override
   protected void addFocusBehavior() {
      super.addFocusBehavior();
      // One shared listener: every box refreshes the cell, but only toggling the CPU or allocation
      // box can raise the conflict warning.
      ActionListener refreshListener = e -> {
         refreshCell();
         Object source = e.getSource();
         if (source == cpuBox || source == memoryBox) {
            warnOnCpuAllocConflict();
         }
      };

      cpuBox.addActionListener(refreshListener);
      methodStatisticsBox.addActionListener(refreshListener);
      callTracerBox.addActionListener(refreshListener);
      memoryBox.addActionListener(refreshListener);
      monitorsBox.addActionListener(refreshListener);
      complexityBox.addActionListener(refreshListener);
      customProbesBox.addActionListener(refreshListener);
      // Toggling CPU also changes whether method statistics and call tracer can be used.
      cpuBox.addActionListener(e -> updateDependentBoxes());
   }

   private void warnOnCpuAllocConflict() {
      // Warns only when both boxes end up selected, through an optional message tied to
      // MessageFlag.CPU_ALLOC_WARNING. It then selects the edited profile in the owning list
      // again.
      if (memoryBox.isSelected() && cpuBox.isSelected()) {
         IconLoader.showOptionalMessage(this,
                 "Discouraged combination of recordings",
                 "Recording CPU and allocation call stack data at the same time is not recommended.\n" +
                         "Allocation call stack recording distorts CPU measurements.",
                 JOptionPane.WARNING_MESSAGE,
                 MessageFlag.CPU_ALLOC_WARNING);
         getOwner().selectItem(getValue());
      }
   }

   @Override
   protected JComponent createValueComponent() {
      // The sgx groups col1 to col3 give the boxes three aligned columns. The custom probes box
      // sits alone on the third row.
      JPanel panel = new JPanel(new MigLayout("insets 0 10 0 3", "[grow]", "[]0"));
      styleComponent(panel);

      panel.add(cpuBox, "split, sgx col1");
      panel.add(methodStatisticsBox, "split, sgx col2");
      panel.add(callTracerBox, "sgx col3");
      panel.add(memoryBox, "newline, split, sgx col1");
      panel.add(monitorsBox, "split, sgx col2");
      panel.add(complexityBox, "sgx col3");
      panel.add(customProbesBox, "newline, split, sgx col1");

      for (ConfigCategory category : ConfigCategory.values()) {
         // Each category gets a label built from its type name, for example "Record <type
         // name>s:", followed by its selector on a new row after an unrelated gap.
         panel.add(styleComponent(new JLabel("Record " + category.getTypeName() + "s:")), "split, sgx probeLabel, newline unrel");
         panel.add(styleComponent(editors.get(category)));
      }

      panel.add(styleComponent(new JLabel("Recording overhead:")), "split, newline para");
      panel.add(overheadBar, "gap 10 10, growx, wrap unrel");
      return panel;
   }

   @Override
   protected void buildContent() {
      super.buildContent();

      loadSelection(cpuBox, CPU_KEY);
      loadSelection(methodStatisticsBox, METHOD_STATISTICS_KEY);
      loadSelection(callTracerBox, CALL_TRACER_KEY);
      // The memory box uses the id "alloc" rather than MEMORY_KEY. applySelectionColors writes the
      // same id back.
      loadSelection(memoryBox, "alloc");
      loadSelection(monitorsBox, MONITORS_KEY);
      loadSelection(complexityBox, COMPLEXITY_KEY);
      loadSelection(customProbesBox, ProbeType.ALL_CUSTOM.getName());

      // Every selector gets the full name list and keeps only the names of its own category.
      List<String> probeNames = getValue().getProbeNames();
      for (ProbeSelector selector : editors.values()) {
         selector.selectProfiles(probeNames);
      }
      updateOverhead();
      // Syncs the dependent boxes here because setSelected fires no action event, so the CPU
      // listener does not run while loading.
      updateDependentBoxes();
   }

   private void updateDependentBoxes() {
      boolean enabled = cpuBox.isSelected();
      methodStatisticsBox.setEnabled(enabled);
      callTracerBox.setEnabled(enabled);
   }

   private void loadSelection(JCheckBox box, String id) {
      box.setSelected(getValue().isSelected(id));
   }

   @Override
   protected void applySelectionColors() {
      super.applySelectionColors();

      // Rebuilds the probe name list from scratch. Any stored name that no box or selector
      // represents is dropped when the list is written back.
      ArrayList<String> probeNames = Lists.newArrayList();
      collectSelection(cpuBox, CPU_KEY, probeNames);
      collectSelection(methodStatisticsBox, METHOD_STATISTICS_KEY, probeNames);
      collectSelection(callTracerBox, CALL_TRACER_KEY, probeNames);
      collectSelection(memoryBox, "alloc", probeNames);
      collectSelection(monitorsBox, MONITORS_KEY, probeNames);
      collectSelection(complexityBox, COMPLEXITY_KEY, probeNames);
      collectSelection(customProbesBox, ProbeType.ALL_CUSTOM.getName(), probeNames);

      for (ProbeSelector selector : editors.values()) {
         selector.collectProfileNames(probeNames);
      }

      getValue().setProbeNames(probeNames);
   }

   private void collectSelection(JCheckBox box, String id, List<String> probeNames) {
      if (box.isSelected()) {
         probeNames.add(id);
      }
   }

   @Override
   protected EditList getList() {
      return getOwner();
   }
}
