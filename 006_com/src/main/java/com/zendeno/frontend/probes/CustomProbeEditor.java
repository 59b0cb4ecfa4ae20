/*
 * Runs a step-by-step wizard that creates or edits one CustomProbe. buildPhases makes the seven
 * pages and registers each one as a step and a mapped panel. editProbe then binds a probe,
 * registers this dialog as its listener, rebuilds the combo model of the probe's method groups and
 * lets every page reload through onInit. The listeners are removed again when the dialog is
 * hidden, and cancel asks before dropping changes. The combo model is created in
 * createBusyOverlay, so that must have run before editProbe or refreshProbeList is called.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.YesNo;
import com.welneria.framework.platform.SystemUtil;
import com.welneria.framework.util.ModelObject;
import com.zendeno.probe.CustomProbe;
import com.zendeno.probe.MethodGroup;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.customprobe.wizard.MetaDataPage;
import com.zendeno.frontend.customprobe.wizard.MethodGroupsPage;
import com.zendeno.frontend.customprobe.wizard.ProbeNamePage;
import com.zendeno.frontend.customprobe.wizard.FinishPage;
import com.zendeno.frontend.customprobe.wizard.InterceptedMethodsPage;
import com.zendeno.frontend.customprobe.wizard.MethodGroupPage;
import com.zendeno.frontend.customprobe.wizard.WizardPage;
import com.zendeno.frontend.customprobe.wizard.TelemetryScriptPage;
import com.zendeno.frontend.customprobe.wizard.InterceptionScriptsPage;
import com.zendeno.frontend.settings.triggers.editor.ItemSelectionDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

/**
 * A dialog used for creating and editing a custom probe.
 */
public class CustomProbeEditor extends ItemSelectionDialog {

  private DefaultComboBoxModel probeModel;
  private List panels2;
  private CustomProbe probe;
  /**
   * Set only by the list-panel constructor; the frame constructor leaves it null, so getProbes3
   * then relies on hasTrigger being true.
   */
  private CustomProbeListPanel listPanel;

  public CustomProbeEditor(CustomProbeListPanel listPanel) {
    super(listPanel.getOwner());
    this.listPanel = listPanel;
    initialize();
  }

  public CustomProbeEditor(FrontendFrame frame) {
    super(frame);
    initialize();
  }

  @Override
  protected void initialize() {
    super.initialize();
    applyPanels();
  }

  @Override
  protected String createSidebar() {
    return CustomProbesPanel.CUSTOM_PROBES_KEY;
  }

  public DefaultComboBoxModel initModel() {
    return probeModel;
  }

  @Override
  protected void createBusyOverlay() {
    super.createBusyOverlay();
    probeModel = new DefaultComboBoxModel();
  }

  /**
   * Returns the session's custom probe entries when hasTrigger is true, otherwise the items
   * currently held by the owning list panel.
   */
  public List getProbes3() {
    return hasTrigger() ? getSession().getSession2().getCustomProbes().getEntries() : listPanel.getItems();
  }

  public CustomProbe getProbe() {
    return probe;
  }

  public void editProbe(CustomProbe probe) {
    this.probe = probe;

    clearActivePanel();

    goToPhase(ProbeNamePage.pageId);

    // A null argument means create: a fresh CustomProbe replaces it, so from here on the probe
    // field is never null.
    if (probe == null) {
      setTitle("Create Custom Probe");
      this.probe = new CustomProbe();
    } else {
      setTitle("Modify Custom Probe");
    }
    this.probe.addAllListeners(this);

    refreshProbeList();
    // Overrides the name-matched selection kept by refreshProbeList with the first method group;
    // with no groups, DefaultComboBoxModel.getElementAt returns null and the selection is cleared.
    probeModel.setSelectedItem(probeModel.getElementAt(0));
    resetPanels();

    // A freshly loaded probe starts neither completed nor dirty.
    setCompleted(false);
    setDirty(false);
  }

  public void resetPanels() {
    for (WizardPage section : (List<WizardPage>)panels2) {
      section.onInit();
    }
  }

  @Override
  public void onPhaseRequested(String myPhase) {
    for (WizardPage section : (List<WizardPage>)panels2) {
      if (section.getName().equals(myPhase)) {
        section.activate();
      }
    }
  }

  @Override
  public synchronized void cancel() {
    // Only a changed probe triggers the question; answering NO keeps the dialog open, and any
    // other answer falls through to the close.
    if (isChanged() && FrontendUtil.askEnumOption(this, "Discard all changes to this custom probe?", YesNo.YES, YesNo.NO, 3) == YesNo.NO) {
      return;
    }

    // After a confirmed discard on macOS the close is delayed by 300 ms; an interrupted sleep is
    // ignored and the close continues.
    if (isChanged() && SystemUtil.isMacOs()) {
      try {
        Thread.sleep(300);
      } catch (InterruptedException ie) {
      }
    }

    setCompleted(true);
    super.cancel();
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);

    // Undoes addAllListeners from editProbe, so a hidden dialog no longer receives the probe's
    // events.
    if (!visible && probe != null) {
      probe.removeAllListeners(this);
    }
  }

  @Override
  protected void buildPhases() {
    // The order here is the order in which the steps are added and in which onInit and
    // onPhaseRequested walk the pages.
    panels2 = new ArrayList();
    panels2.add(new ProbeNamePage(this));
    panels2.add(new MetaDataPage(this));
    panels2.add(new MethodGroupsPage(this));
    panels2.add(new InterceptedMethodsPage(this));
    panels2.add(new InterceptionScriptsPage(this));
    panels2.add(new TelemetryScriptPage(this));
    panels2.add(new FinishPage(this));
    for (WizardPage section : (List<WizardPage>)panels2) {
      // The per-group pages are steps below the method groups page.
      if (section instanceof MethodGroupPage) {
        addChildPhase(null, section.getName(), section.createTitleLabel());
      } else {
        addStep(section.getName(), section.createTitleLabel());
      }
      mapPanel(section, section.getName());
    }
    applyPanels();
  }

  @Override
  protected boolean hasBackButton() {
    return true;
  }

  private void applyPanels() {
    for (WizardPage section : (List<WizardPage>)panels2) {
      addPanel(section);
    }
  }

  public void refreshProbeList() {
    // Keeps the current selection across a rebuild by matching group names, since the rebuilt
    // entries may be different objects; with no key match nothing is selected.
    MethodGroup selected = (MethodGroup)probeModel.getSelectedItem();
    probeModel.removeAllElements();
    for (MethodGroup entry : (List<MethodGroup>)probe.getMethodGroups()) {
      probeModel.addElement(entry);
      if (selected != null && entry.getName().equals(selected.getName())) {
        probeModel.setSelectedItem(entry);
      }
    }
  }

  @Override
  public ModelObject showBusyOverlay() {
    return getProbe();
  }

  @Override
  public void applySelection(ModelObject selection) {
    // Any selection must be a CustomProbe or the cast fails; null reaches editProbe and starts a
    // new probe.
    editProbe((CustomProbe)selection);
  }

}
