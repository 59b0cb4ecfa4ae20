/*
 * Wizard page that picks heap or non-heap memory for a comparison and, optionally, one specific
 * memory pool of that kind. A radio group selects the type, and each type has its own
 * PoolSelectPanel; the panel of the selected type is the one read when writing parameters or
 * applying console options. Pool lists hold only a placeholder until setPoolOptions fills them.
 * Until then, ticking a pool check box first asks the user to analyze all snapshots.
 */
package com.zendeno.frontend.comparison.options;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.wizard.PageValidator;
import com.welneria.framework.wizard.WizardContext;
import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.comparison.parameters.ParameterWriter;
import com.zendeno.frontend.comparison.AnalysisStep;
import com.zendeno.frontend.comparison.ComparisonPage;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.display.base.ExportView;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MemoryComparisonPage
    extends ComparisonPage {

  private static final String CLASS_NAME = MemoryComparisonPage.class.getName();

  public static final String MEMORY_TYPE_KEY = "memoryType";
  public static final String MEMORY_POOL_KEY = "memoryPool";

  private static final String CONSOLE_MEMORY_TYPE = "memorytype";
  private static final String CONSOLE_MEMORY_POOL = "memorypool";

  private EnumRadioGroup<MemoryType> memoryTypeSelector;
  private PoolSelectPanel heapPoolPanel;
  private PoolSelectPanel nonHeapPoolPanel;

  /**
   * Set by setPoolOptions when real pool lists arrive and cleared when they are reset; while
   * false, a pool check box click triggers the analysis prompt.
   */
  private boolean poolsLoaded = false;

  public MemoryComparisonPage(TelemetryComparisonPage wizard) {
    super(wizard, CLASS_NAME);
    initPage();
  }

  public void addConsoleOptions(List<CliOption> result) {
    result.add(new CliOption(CONSOLE_MEMORY_TYPE, ExportView.joinWithPipes(MemoryType.values()),
        FrontendMessages.getMessage("compare.memory.type.help.console")));
    result.add(new CliOption(CONSOLE_MEMORY_POOL,
        FrontendMessages.getMessage("memory.pool.selection.console")));
  }

  public boolean applyParameters(Properties props, ConsoleInput console) {
    String memoryType = props.getProperty(CONSOLE_MEMORY_TYPE, null);
    // An absent memorytype option maps to HEAP, but an unrecognized one aborts with an error
    // message before anything on the page changes.
    MemoryType mt = MemoryType.fromKey(memoryType);
    if (mt == null) {
      System.err.println("Could not find memory type with name \"" + memoryType + "\"");
      return false;
    }
    // The type must be set first because getActivePoolPanel below picks the panel from the
    // selected radio button.
    memoryTypeSelector.setSelectedValue(mt);

    String memoryPool = props.getProperty(CONSOLE_MEMORY_POOL, null);
    // The console pool name becomes the panel's only entry and is then selected, so it passes
    // isPoolValid although pools were never analyzed; poolsLoaded stays unchanged.
    if (memoryPool != null && memoryPool.length() > 0) {
      // no possibility to check for correctness
      PoolSelectPanel poolPanel = getActivePoolPanel();
      poolPanel.setSpecialPoolSelected(true);
      poolPanel.setPoolItems(Collections.singletonList(memoryPool));
      poolPanel.selectPool(memoryPool);
    }

    return true;
  }

  /**
   * Any value other than HEAP, including no selection, maps to the non-heap panel.
   */
  private PoolSelectPanel getActivePoolPanel() {
    if (memoryTypeSelector.getSelectedValue() == MemoryType.HEAP) {
      return heapPoolPanel;
    } else {
      return nonHeapPoolPanel;
    }
  }

  public void addParameters(ParameterWriter writer) {
    MemoryType memoryType = getMemoryType();
    writer.addParameter(MEMORY_TYPE_KEY, FrontendMessages.getMessage("memory.type.index.label"), memoryType);
    PoolSelectPanel poolPanel = getActivePoolPanel();
    // The pool is written only while the check box is ticked; its value is null while the
    // placeholder is selected, a state the page validator rejects.
    if (poolPanel.isSpecialPoolSelected()) {
      writer.addParameter(MEMORY_POOL_KEY, FrontendMessages.getMessage("memory.pool.parameter.label"), poolPanel.getSelectedPool());
    }
  }

  public MemoryType getMemoryType() {
    return memoryTypeSelector.getSelectedValue();
  }
  
  public void setPoolOptions(LinkedList<String> heapPools, LinkedList<String> nonHeapPools) {
    // A null heap list means pools are unknown again: both panels go back to the placeholder
    // alone, keeping their check box state, and the non-heap list is ignored.
    if (heapPools == null) {
      heapPoolPanel.resetItems();
      nonHeapPoolPanel.resetItems();
      poolsLoaded = false;
    } else {
      heapPoolPanel.setPoolItems(heapPools);
      nonHeapPoolPanel.setPoolItems(nonHeapPools);
      poolsLoaded = true;
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if (heapPoolPanel.isSpecialPoolCheckBox(src) || nonHeapPoolPanel.isSpecialPoolCheckBox(src)) {
      // Pool names are only offered after all snapshots are analyzed, so the user must confirm
      // that before a pool can be chosen.
      if (!poolsLoaded) {
        // If the user declines, both check boxes are unticked, not only the clicked one, and their
        // combo boxes are updated through setSpecialPoolSelected.
        if (!FrontendUi.showEnumDialog(this, dialogTitle, 
                                       FrontendMessages.getText("analyze.all.snapshots.memory.pools.message", 
                                                                "All snapshots have to be analyzed in order to determine the suitable memory pools.\n\nDo you wish to proceed?"), 
                                       DialogOption.PROCEED, DialogOption.CANCEL, 3).isAffirmative()) {
          // reset checkboxes
          heapPoolPanel.setSpecialPoolSelected(false);
          nonHeapPoolPanel.setSpecialPoolSelected(false);
          return;
        }
        // The check box stays ticked while the analysis runs; enabled states are refreshed once it
        // completes.
        runAnalysis();
      } else {
        // update enabled states
        heapPoolPanel.updateEnabledState();
        nonHeapPoolPanel.updateEnabledState();
      }
    } else if (memoryTypeSelector.containsButton(src)) {
      // Switching the memory type enables the matching pool panel and disables the other.
      updatePoolEnabledState();
    } else {
      super.actionPerformed(e);
    }
  }

  private void runAnalysis() {
    ComparisonWizard wizard = getWizard();
    wizard.startAnalysis(new AnalysisStep(this));
    // Queues updatePoolEnabledState to run after the analysis, so the panels match the selected
    // type again.
    wizard.runAfterAnalysis(this::updatePoolEnabledState);
  }

  
  @Override
  protected PageValidator createValidator() {
    return new PageValidator(getName()) {
      @Override
      public boolean validate(WizardContext context) {
        return validatePool(MemoryType.HEAP, heapPoolPanel) && validatePool(MemoryType.NON_HEAP, nonHeapPoolPanel);
      }
      private boolean validatePool(MemoryType type, PoolSelectPanel poolPanel) {
        // A panel is checked only when its memory type is selected, so an invalid pool on the
        // unselected type never blocks the page.
        if (memoryTypeSelector.isValueSelected(type)) {
          if (!poolPanel.isPoolValid()) {
            showAlert(FrontendMessages.getMessage("select.memory.pool.alert"));
            focusComponent(poolPanel.getPoolComboBox());
            return false;
          }
        }
        return true;
      }
    };
  }

  @Override
  public String getIndexLabel() {
    return FrontendMessages.getMessage("memory.type.index.label");
  }

  @Override
  protected String getChooseLabel() {
    return FrontendMessages.getMessage("choose.compared.memory.type.label");
  }

  @Override
  protected void createControls() {
    super.createControls();

    memoryTypeSelector = new EnumRadioGroup<MemoryType>(MemoryType.values());
    heapPoolPanel = new PoolSelectPanel();
    nonHeapPoolPanel = new PoolSelectPanel();
  }

  @Override
  protected void onShow() {
    super.onShow();
    updatePoolEnabledState();
  }

  @Override
  protected void bindListeners() {
    super.bindListeners();
    memoryTypeSelector.addActionListener(this);
    heapPoolPanel.addCheckBoxListener(this);
    nonHeapPoolPanel.addCheckBoxListener(this);
  }

  @Override
  public JPanel createPanel() {
    // One column with one component per row: the intro label, then each radio button followed by
    // its indented pool panel.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][][][]"));
    panel.add(new MultiLineLabel(FrontendMessages.getText("comparison.memory.pools",
                                                                 "ZendeNo records various memory pools including non-heap memory. Only memory pools that exist in all snapshots are shown.\n\nPlease select what kind of memory should be compared:")), "growx");
    panel.add(memoryTypeSelector.getButton(MemoryType.HEAP));
    panel.add(heapPoolPanel, "growx, gapleft " + GAP_SPEC);
    panel.add(memoryTypeSelector.getButton(MemoryType.NON_HEAP));
    panel.add(nonHeapPoolPanel, "growx, gapleft " + GAP_SPEC);
    return panel;
  }

  private void updatePoolEnabledState() {
    heapPoolPanel.setEnabled(memoryTypeSelector.isValueSelected(MemoryType.HEAP));
    nonHeapPoolPanel.setEnabled(memoryTypeSelector.isValueSelected(MemoryType.NON_HEAP));
  }

  public boolean isPoolSpecified() {
    return getActivePoolPanel().isSpecialPoolSelected();
  }

}
