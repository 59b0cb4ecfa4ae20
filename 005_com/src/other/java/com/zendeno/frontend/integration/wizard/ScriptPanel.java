/*
 * A file-chooser wizard page for locating an application server's start script. Its titles and
 * prompts come from the integration's type name. buildPanel adds the usual script name when one
 * was given and a note that a new startup script is generated beside the chosen one, plus a remote
 * remark when a platform is set. The file filter takes script extensions from the remote platform
 * when one is chosen, or else from the local system. On the console, prepare prints the usual
 * script name before the base prompt.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.AppServerIntegration;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.probe.Platform;
import com.zendeno.probe.SystemEnvironment;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ScriptPanel extends FileChooserPage {

  private static final String className = ScriptPanel.class.getName();
  private AppServerIntegration session;
  /**
   * May be null, and then neither the panel nor the console shows a usual-script hint.
   */
  private String usualScript;


  public ScriptPanel(IntegrationWizard wizard, AppServerIntegration session, String usualScript) {
    super(wizard, className);
    this.session = session;
    this.usualScript = usualScript;
    // The fields are assigned before setUp(), so overrides called during setup can read them.
    setUp();
  }

  @Override
  public String getIndexLabel() {
    return FrontendMessages.getMessage("locate.start.script.label");
  }

  @Override
  protected String getNotFoundMessage() {
    return FrontendMessages.getMessage("select.valid.start.script.alert");
  }

  @Override
  protected String getHeading() {
    return FrontendMessages.getMessage("locate.start.script.label");
  }

  @Override
  protected String getLabel() {
    return FrontendMessages.getMessage("locate.start.script.for.0.below", session.getTypeName());
  }

  @Override
  protected String getPrimaryTitle() {
    return FrontendMessages.getMessage("locate.start.script.for.0", session.getTypeName());
  }

  @Override
  protected String getAlternativeTitle() {
    return FrontendMessages.getMessage("choose.0", session.getTypeName());
  }

  @Override
  protected String getPrompt() {
    return FrontendMessages.getMessage("enter.start.script.for.0", session.getTypeName());
  }

  @Override
  protected boolean isPrimaryTitle() {
    return true;
  }

  @Override
  public JPanel buildPanel() {
    JPanel panel = super.buildPanel();

    if (usualScript != null) {
      panel.add(new JLabel(FrontendMessages.getMessage("usual.start.script.label")));
      panel.add(SwingLafUtils.emphasize(new JLabel(usualScript)), "gapleft 15");
    }
    // The remote sentence is appended directly to the note, only when createSidebar() is non-null.
    panel.add(new MessageLabel(
        FrontendMessages.getText("integration.generated.start.script", "The chosen startup script will not be modified. A new startup script for profiling will be generated in the same directory.") +
            (getWizard().createSidebar() != null ?
                FrontendMessages.getText("integration.remote.start.script", "The start script has to be from the remote computer, you either have to mount a writable drive to the remote computer or copy it to your local computer so that you can enter it in the above text field.") : "")),
        "growx");

    return panel;
  }

  @Override
  protected MultiFileFilter getFileFilter() {
    Platform platform = getWizard().createSidebar();
    // A null platform means local, so SystemEnvironment's extensions apply; otherwise the chosen
    // platform's scriptExtensions() apply.
    return new MultiFileFilter(platform == null ? SystemEnvironment.getScriptExtensions() : platform.scriptExtensions(), FrontendMessages.getMessage("file.type.startup.scripts"));
  }

  @Override
  protected void prepare(Console console) {
    super.prepare(console);
    if (usualScript != null) {
      console.println();
      console.println(FrontendMessages.getMessage("usual.start.script.console", usualScript));
    }
  }
}
