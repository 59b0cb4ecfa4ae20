/*
 * Adapts the generic list editor to script probes. It creates the editor dialog, the file dialog
 * for probe sets and the row renderer, and it reads and writes the stored script probe sets in the
 * global settings. New items are NamedProbe instances, and copies come from
 * ScriptProbe.cloneScriptProbe.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.filedialog.AbstractFileDialog;
import com.welneria.framework.gui.quicksearch.ListRenderer;
import com.zendeno.b.probe.NamedProbe;
import com.zendeno.b.probe.ScriptProbe;
import com.zendeno.frontend.editor.list.AbstractEditorDialog;
import com.zendeno.frontend.editor.list.AbstractListEditor;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.config.ConfigManager;

import java.util.List;

public class ScriptProbesListPanel extends AbstractListEditor {
  public ScriptProbesListPanel(ScriptProbesPanel panel) {
    super(panel);
  }

  @Override
  protected String getAddTooltip() {
    return FrontendMessages.getMessage("add.script.probe.set.description");
  }

  @Override
  protected String getSaveTooltip() {
    return FrontendMessages.getMessage("save.script.probe.set.description");
  }

  @Override
  protected AbstractEditorDialog<ScriptProbe> createEditor() {
    // The dialog takes this panel and uses its profile session.
    return new ScriptProbeEditorDialog(this);
  }

  @Override
  protected AbstractFileDialog<NamedProbe> createSelector() {
    return new ScriptProbeSetActions(getProfileSession().getMainFrame().getDialogParent());
  }

  @Override
  protected List<NamedProbe> getStoredItems() {
    // Stored sets come from the global settings of the ConfigManager instance; applyItems writes a
    // list back to the same place.
    return ConfigManager.getInstance().getGlobalSettings().getScriptProbeSets();
  }

  @Override
  protected void applyItems(List list) {
    // The raw list is passed to setScriptProbeSets as is.
    ConfigManager.getInstance().getGlobalSettings().setScriptProbeSets(list);
  }

  protected ScriptProbe cloneProbe(ScriptProbe scriptProbe, boolean isFull) {
    return scriptProbe.cloneScriptProbe();
  }

  protected NamedProbe createNamedProbe() {
    return new NamedProbe();
  }

  @Override
  protected ListRenderer createRenderer() {
    return new ScriptProbeSetRenderer();
  }

  @Override
  protected String getEditTooltip() {
    return FrontendMessages.getMessage("edit.script.probe.description");
  }

  @Override
  protected String getAddActionText() {
    return FrontendMessages.getMessage("add.script.probe.action");
  }

  @Override
  protected String getAddDescription() {
    return FrontendMessages.getMessage("add.script.probe.description");
  }

  @Override
  protected String getDeleteMessage(int cnt) {
    return FrontendMessages.getMessage("delete.selected.script.probes.alert", cnt);
  }

  @Override
  protected AbstractPathSettings createItem() {
    return createNamedProbe();
  }

  @Override
  protected AbstractPathSettings copyItem(AbstractPathSettings as, boolean full) {
    // The item must be a ScriptProbe for the cast to succeed.
    return cloneProbe((ScriptProbe) as, full);
  }
}
