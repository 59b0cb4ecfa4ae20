/*
 * Single-page settings dialog for the allocation call tree that wraps one AllocationSettingsPanel
 * in the dialog's plain panel. It forwards loading to the panel's onCreated and applying to the
 * panel's isInputValid, so the dialog accepts input exactly when the panel does. Its settings
 * object is the session's allocations monitor node.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.zendeno.frontend.ProfilerWindow;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class AllocationsMonitorView extends LegendModel<ProfilerWindow> {
  private AllocationSettingsPanel allocationsPanel;

  private static final String allocationsMonitorSettingsId = "zendeno.views.memory.allocationsMonitor.settings";

  public AllocationsMonitorView(ProfilerWindow owner) {
    super(owner);
    setUseTabs(false);
    buildDialog();
  }

  protected String getSettingsId() {
    return allocationsMonitorSettingsId;
  }

  public ConfigNode getSettingsObject() {
    return getOwner().getSession().getAllocationsMonitorSettings();
  }

  protected void populateFields() {
    allocationsPanel.onCreated();
  }

  protected boolean applyFields() {
    return allocationsPanel.isInputValid();
  }

  protected void createButtons() {
    super.createButtons();
    // The second argument is false here, where the heap walker dialog passes true for its
    // allocations page.
    allocationsPanel = new AllocationSettingsPanel(this, false);
  }

  protected void layoutDialog() {
    super.layoutDialog();
    setTitle("Allocation Call Tree Settings");
    JPanel panel = getPlainPanel();
    panel.setLayout(new BorderLayout());
    panel.add(allocationsPanel, BorderLayout.CENTER);
  }
}
