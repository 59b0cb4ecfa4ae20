/*
 * Editor component for allocation view options: a cumulate check box, size scale, allocation
 * details through an AllocationView, and the percentage base. The constructor flag decides which
 * settings object these edit: the heap walker or the allocations monitor settings from the global
 * probe configuration. That object is looked up afresh on every access. Components are built and
 * laid out in the constructor, and the owner drives load and apply. apply marks the owner as
 * changed only when the cumulate flag really changes and the owner is a ConfigurableViewPanel.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.ViewSettingsCollection;
import com.zendeno.view.CumulateSettings;
import com.zendeno.display.units.PercentageBase;
import com.zendeno.display.units.SizeScale;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CumulateAllocationsPanel extends EditorComponent {
  /**
   * Set as the check box's component name so it can be located by name.
   */
  public static final String CUMULATE_ALLOCATIONS_NAME = "cumulateAllocations";

  /**
   * Used only to mark the dialog changed, and only when it is a ConfigurableViewPanel.
   */
  private ViewSettingsDialog<FrontendContext> owner;
  /**
   * true selects the heap walker allocation settings, false the allocations monitor settings.
   */
  private boolean cumulate;
  /**
   * Controls only whether the mode section with the check box is laid out; the box is created
   * either way.
   */
  private boolean showViewMode;
  private JCheckBox cumulateCheckBox;
  private AllocationView extraPanel;
  private EnumRadioButtonGroup<PercentageBase> percentageCombo;
  private EnumRadioButtonGroup<SizeScale> sizeScaleCombo;

  public CumulateAllocationsPanel(ViewSettingsDialog<FrontendContext> owner, boolean cumulate, boolean showViewMode) {
    super(owner);
    this.owner = owner;
    this.cumulate = cumulate;
    this.showViewMode = showViewMode;
    initComponents();
    layoutComponents();
  }

  @Override
  public boolean apply() {
    CumulateSettings settings = getAllocationSettings();
    // This local shadows the field: it is the check box state, not the constructor flag that picks
    // the settings object.
    boolean cumulate = cumulateCheckBox.isSelected();
    // For example, stored false and box ticked: the owner is marked changed and true is stored;
    // equal values mark nothing. The remaining fields below are written every time without marking
    // a change.
    if (cumulate != settings.isCumulate()) {
      if (owner instanceof ConfigurableViewPanel) {
        ((ConfigurableViewPanel) owner).setChanged(true);
      }
      settings.setCumulate(cumulate);
    }
    extraPanel.save();
    settings.setPercentageBase(percentageCombo.getSelectedItem());
    settings.setSizeScale(sizeScaleCombo.getSelectedItem());
    // Always succeeds.
    return true;
  }

  @Override
  protected void load() {
    CumulateSettings settings = getAllocationSettings();
    // Loaded even when the mode section is hidden, so apply then sees an equal value and does not
    // mark the owner changed.
    cumulateCheckBox.setSelected(settings.isCumulate());
    extraPanel.load();
    percentageCombo.setSelectedItem(settings.getPercentageBase());
    sizeScaleCombo.setSelectedItem(settings.getSizeScale());
  }

  private void initComponents() {
    cumulateCheckBox = new JCheckBox(FrontendMessages.getMessage("cumulate.allocations.checkbox"));
    cumulateCheckBox.setName(CUMULATE_ALLOCATIONS_NAME);
    // The supplier makes the view resolve the same settings object as this panel, on each use.
    extraPanel = new AllocationView(this::getAllocationSettings);
    percentageCombo = new EnumRadioButtonGroup<>(PercentageBase.values());
    sizeScaleCombo = new EnumRadioButtonGroup<>(SizeScale.values());
  }

  private void layoutComponents() {
    if (showViewMode) {
      add(createModePanel());
    }
    add(PanelFactory.createTitledGroupPanel(FrontendMessages.getMessage("size.scale.title"), sizeScaleCombo));
    add(extraPanel);
    add(PanelFactory.createTitledGroupPanel(FrontendMessages.getMessage("percentage.calculation.title"), percentageCombo));
  }

  private JPanel createModePanel() {
    JPanel panel = createSectionPanel(FrontendMessages.getMessage("view.mode.title"));
    PanelFactory.addOptionRow(cumulateCheckBox, panel,
                              FrontendMessages.getHtml("allocation.settings.cumulate", "If selected, allocations are cumulated and include all allocations from the descendant nodes. Otherwise, only the self-allocations directly attributed to a node are shown."));
    return panel;
  }

  // The constructor flag selects the heap walker settings instead of the allocations monitor settings
  private CumulateSettings getAllocationSettings() {
    // Looked up on every call, so each load and apply goes through the current probe
    // configuration.
    ViewSettingsCollection viewSettings = ConfigManager.getInstance().getProbeConfig();
    return cumulate ? viewSettings.getHeapWalkerAllocationsView() : viewSettings.getAllocationsMonitorView();
  }
}
