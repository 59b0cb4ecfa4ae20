/*
 * Supplies the texts, icon and help key that a generic file dialog over NamedProbe items needs for
 * script probe sets. Each method returns the wording for one part of the dialog, and the open mode
 * gets its own title.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.filedialog.AbstractFileDialog;
import com.welneria.framework.filedialog.DialogMode;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.Messages;
import com.zendeno.b.probe.NamedProbe;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes2.TelemetryIcons;
import com.zendeno.settings.ProbeCategory;

import javax.swing.Icon;

public class ScriptProbeSetActions extends AbstractFileDialog<NamedProbe> {
  public ScriptProbeSetActions(BaseDialog parent) {
    super(parent);
  }

  @Override
  protected String getButtonText(boolean plural) {
    // The plural flag picks between plural and singular wording; these strings are fixed, not
    // looked up in the message bundle.
    return plural ? "script probe sets" : "script probe set";
  }

  @Override
  protected String getItemText(int cnt) {
    // The count goes into the message, so the alert can state how many sets are affected.
    return FrontendMessages.getMessage("delete.script.probe.sets.alert", cnt);
  }

  @Override
  protected Icon getIcon() {
    // Reuses the icon of the JVM and custom probe category.
    return TelemetryIcons.getCategoryIcon(ProbeCategory.JVM_AND_CUSTOM);
  }

  @Override
  protected String getOverwriteMessage() {
    return FrontendMessages.getMessage("script.probe.name.exists.alert");
  }

  @Override
  protected String getShowTitle() {
    return FrontendMessages.getMessage("show.script.probes.title");
  }

  @Override
  protected String getOpenTitle() {
    return FrontendMessages.getMessage("add.script.probe.set.title");
  }

  @Override
  protected String getSaveTitle() {
    return FrontendMessages.getMessage("save.script.probe.set.title");
  }

  @Override
  public String getActionText() {
    return FrontendMessages.getMessage("add.script.probe.set.action");
  }

  @Override
  public String getHelpText() {
    return FrontendMessages.getMessage("add.script.probe.set.chooser.description");
  }

  @Override
  public String getListLabel() {
    return FrontendMessages.getMessage("rename.script.probe.set.description");
  }

  @Override
  public String getRenameMessage() {
    return FrontendMessages.getMessage("script.probe.set.input.header.label");
  }

  @Override
  public String getRenameTitle() {
    return FrontendMessages.getMessage("script.probe.set.input.title");
  }

  @Override
  protected String getHelpKey() {
    // The same help key as the script probe editor dialog and the script probes panel.
    return "zendeno.customProbes.scriptProbes";
  }

  @Override
  protected String getTitleForMode(DialogMode mode) {
    // Only OPEN gets the add action title; every other mode keeps the superclass title.
    if (mode == DialogMode.OPEN) {
      return Messages.getString("add.action");
    }
    return super.getTitleForMode(mode);
  }
}
