/*
 * A page-based dialog for creating or modifying a script probe. createPages builds four
 * ScriptProbePage handlers and registers them as navigation entries and pages. editScriptProbe
 * then loads a probe, fills the probe set model from its entry points and reloads every page. The
 * dialog listens for changes on the edited probe until it is hidden, and a remembered probe set
 * decides the initial page. Cancelling a modified probe asks for confirmation.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ConfirmChoice3;
import com.zendeno.b.probe.ScriptEntryPoint;
import com.zendeno.b.probe.ScriptProbe;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.editor.list.AbstractEditorDialog;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes.scriptconfig.CallTreeAnnotationPage;
import com.zendeno.frontend.probes.scriptconfig.PayloadInterceptionPage;
import com.zendeno.frontend.probes.scriptconfig.ScriptProbeFinishPage;
import com.zendeno.frontend.probes.scriptconfig.ScriptProbeNamePage;
import com.zendeno.frontend.probes.scriptconfig.ScriptProbePage;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.settings.AbstractPathSettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class ScriptProbeEditorDialog extends AbstractEditorDialog {
  private ScriptProbe scriptProbe;
  /**
   * Filled by createPages; the handlers in this list are the ones that get attached, reloaded and
   * activated.
   */
  private List<ScriptProbePage> actionHandlers;
  private DefaultComboBoxModel<ScriptEntryPoint> probeSetModel;
  /**
   * Cleared whenever the dialog is hidden, so a selection affects the initial page of a later
   * showing only if it is set again.
   */
  private ScriptEntryPoint selectedProbeSet;

  public ScriptProbeEditorDialog(ScriptProbesListPanel parent) {
    super(parent.getProfileSession());
    completeInit();
  }

  public ScriptProbeEditorDialog(FrontendContext owner) {
    super(owner);
    completeInit();
  }

  @Override
  protected void completeInit() {
    super.completeInit();
    // Attaching needs actionHandlers to be filled by createPages already; otherwise the loop would
    // throw NullPointerException.
    updateActionHandlers();
  }

  @Override
  public String getHelpKey() {
    return "zendeno.customProbes.scriptProbes";
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    probeSetModel = new DefaultComboBoxModel<>();
  }

  public ScriptProbe getScriptProbe() {
    return scriptProbe;
  }

  public void editScriptProbe(ScriptProbe scriptProbe) {
    this.scriptProbe = scriptProbe;

    // Each edit starts with reset pages on the name page.
    resetPages();

    showPage(ScriptProbeNamePage.PAGE_ID);

    // A null argument means a new probe: the create title is used and a fresh ScriptProbe replaces
    // the null, so scriptProbe is never null after this branch.
    if (scriptProbe == null) {
      setDialogTitle(FrontendMessages.getMessage("create.script.probe.title"));
      this.scriptProbe = new ScriptProbe();
    } else {
      setDialogTitle(FrontendMessages.getMessage("modify.script.probe.title"));
    }
    // The matching removeChangeListener happens in setVisible(false).
    this.scriptProbe.addChangeListener(this);

    reloadProbeSets();

    // DefaultComboBoxModel.getElementAt returns null for an out-of-range index, so a probe without
    // entry points leaves the selection null instead of throwing.
    probeSetModel.setSelectedItem(probeSetModel.getElementAt(0));

    refreshActionHandlers();

    // The flags are reset after all loading, so each edit starts as neither cancelled nor
    // modified.
    setCancelled(false);
    setModified(false);
  }

  public void refreshActionHandlers() {
    for (ScriptProbePage handler : actionHandlers) {
      handler.reload();
    }
  }

  @Override
  public void pageShown(String path) {
    for (ScriptProbePage handler : actionHandlers) {
      // Handlers are matched by name against the shown path, and each match is activated.
      if (handler.getName().equals(path)) {
        handler.activate();
      }
    }
  }

  @Override
  public synchronized void cancel() {
    // Only a modified probe asks for confirmation. Answering NO returns and keeps the dialog open;
    // any other answer goes on to cancel.
    if (isModified()
        && Dialogs.showConfirm(this,
                               FrontendMessages.getMessage("confirm.cancel.alert"),
                               FrontendMessages.getMessage("discard.script.probe.message"),
                               ConfirmChoice3.YES,
                               ConfirmChoice3.NO,
                               3) == ConfirmChoice3.NO) {
      return;
    }

    // Short pause on macOS after the confirmation dialog
    if (isModified() && SystemEnvironment.isMac()) {
      try { Thread.sleep(300); } catch (InterruptedException ignored) {}
    }
    
    // The cancelled flag is set before the superclass cancel runs.
    setCancelled(true);

    super.cancel();
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    if (!visible) {
      // scriptProbe is still null if the dialog is hidden before editScriptProbe has run.
      if (scriptProbe != null) {
        scriptProbe.removeChangeListener(this);
      }
      selectedProbeSet = null;
    }
  }

  @Override
  protected void createPages() {
    actionHandlers = new ArrayList<>();
    actionHandlers.add(new ScriptProbeNamePage(this));
    actionHandlers.add(new PayloadInterceptionPage(this));
    actionHandlers.add(new CallTreeAnnotationPage(this));
    actionHandlers.add(new ScriptProbeFinishPage(this));

    for (ScriptProbePage handler : actionHandlers) {
      // Child pages are listed under their parent's entry and the others as top-level entries; all
      // of them are added as pages under their own name.
      if (handler.isChildPage()) {
        addChildEntry(handler.getParentPageName(), handler.getName(), handler.getTitle());
      } else {
        addEntry(handler.getName(), handler.getTitle());
      }
      addPage(handler, handler.getName());
    }
    updateActionHandlers();
  }

  @Override
  protected boolean hasPageNavigation() {
    return true;
  }

  private void updateActionHandlers() {
    for (ScriptProbePage handler : actionHandlers) {
      attachPage(handler);
    }
  }

  public void reloadProbeSets() {
    // Cleared first so repeated calls do not duplicate entry points; the order follows
    // getEntryPoints.
    probeSetModel.removeAllElements();

    for (ScriptEntryPoint entryPoint : scriptProbe.getEntryPoints()) {
      probeSetModel.addElement(entryPoint);
    }
  }

  public void setSelectedProbeSet(ScriptEntryPoint entryPoint) {
    selectedProbeSet = entryPoint;
  }

  public ScriptEntryPoint getSelectedProbeSet() {
    return selectedProbeSet;
  }

  @Override
  protected String getInitialPage() {
    // Example: with a selected probe set and the name "Orders", the dialog opens on the payload
    // interception page. With an empty name, it falls back to the superclass page.
    if (selectedProbeSet != null && !getScriptProbe().getName().isEmpty()) {
      return PayloadInterceptionPage.PAGE_ID;
    } else {
      return super.getInitialPage();
    }
  }

  @Override
  public AbstractPathSettings getEditedItem() {
    return getScriptProbe();
  }

  @Override
  public void editItem(AbstractPathSettings probe) {
    // The item passed in must be a ScriptProbe or null, or the cast fails.
    editScriptProbe((ScriptProbe)probe);
  }
}
