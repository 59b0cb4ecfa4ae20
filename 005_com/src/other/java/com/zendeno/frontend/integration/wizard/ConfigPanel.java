/*
 * A file-chooser wizard page for locating an application server's configuration file, described by
 * the ConfigFileHandler given at construction. Its titles, prompts and file filter come from the
 * handler's type name and its list of config file names. buildPanel extends the base chooser panel
 * with the usual file name, an optional extra warning and a note that a new file is generated,
 * plus a remark when a remote platform is set. The console path mirrors this: prepare prints the
 * usual file name, and finish asks for confirmation when there is an extra warning. Subclasses can
 * change the usual-name label, the note and the warning through browse, getGeneratedFileNote and
 * getExtraWarning.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.appserver.config.ConfigFileHandler;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfigPanel extends FileChooserPage {

  private static final String className = ConfigPanel.class.getName();

  /**
   * Assigned before setUp() runs, so the overrides below that read it during setup find it set.
   */
  protected ConfigFileHandler launchConfig;

  public ConfigPanel(IntegrationWizard wizard, ConfigFileHandler launchConfig) {
    super(wizard, className);
    this.launchConfig = launchConfig;
    setUp();
  }

  @Override
  public String getIndexLabel() {
    return FrontendMessages.getMessage("locate.config.file.index.label");
  }

  @Override
  protected String getNotFoundMessage() {
    return FrontendMessages.getMessage("select.valid.config.file.alert");
  }

  @Override
  protected String getHeading() {
    return FrontendMessages.getMessage("locate.config.file.label");
  }

  @Override
  protected String getLabel() {
    return FrontendMessages.getMessage("locate.config.file.for.0.below", launchConfig.getTypeName());
  }

  @Override
  protected String getPrimaryTitle() {
    return FrontendMessages.getMessage("locate.config.file.for.0", launchConfig.getTypeName());
  }

  @Override
  protected String getAlternativeTitle() {
    return FrontendMessages.getMessage("choose.config.file.for.0", launchConfig.getTypeName());
  }

  @Override
  protected String getPrompt() {
    return FrontendMessages.getMessage("enter.config.file.for.0", launchConfig.getTypeName());
  }

  @Override
  protected boolean isPrimaryTitle() {
    return true;
  }

  @Override
  public JPanel buildPanel() {
    JPanel panel = super.buildPanel();
    String configFile = launchConfig.getConfigFileName();
    // The usual-name row appears only when the handler reports a file name.
    if (configFile != null) {
      panel.add(new JLabel(browse()));
      panel.add(SwingLafUtils.emphasize(new JLabel(configFile)), "gapleft 15");
    }

    // null means no warning. The base class returns null, so only subclasses add one.
    String extraWarning = getExtraWarning();
    if (extraWarning != null) {
      panel.add(new MessageLabel(extraWarning).wrapText(), "growx");
    }
    // The remote remark is appended straight after the note, only when createSidebar() is
    // non-null, that is, when a remote platform was chosen.
    panel.add(new MessageLabel(getGeneratedFileNote() +
        (getWizard().createSidebar() != null ?
            FrontendMessages.getText("integration.remote.config.file", "The config file has to be from the remote computer, you either have to mount a writable drive to the remote computer or copy it to your local computer so that you can enter it in the above text field.") : "")),
        "growx");

    return panel;
  }

  @Override
  protected MultiFileFilter getFileFilter() {
    // Accepts the handler's config file names, with the type name in the filter description.
    return new MultiFileFilter(launchConfig.getConfigFiles(), FrontendMessages.getMessage("file.type.0.config.files", launchConfig.getTypeName()));
  }

  protected String browse() {
    return FrontendMessages.getMessage("usual.config.file.name.label");
  }

  protected String getGeneratedFileNote() {
    return FrontendMessages.getText("integration.generated.config.file", "The chosen config file will not be modified. A new config file to be used for profiling will be generated in the same directory. You will need to enable that config file to profile.");
  }

  protected String getExtraWarning() {
    return null;
  }

  @Override
  protected void prepare(Console console) {
    super.prepare(console);
    String configFile = launchConfig.getConfigFileName();
    if (configFile != null) {
      console.println();
      console.println(browse() + " " + configFile);
    }
  }

  @Override
  protected boolean finish(Console console) throws UserCanceledException {
    boolean finish = super.finish(console);
    // A failed base finish stops here, before any warning is shown.
    if (!finish) return false;

    String extraWarning = getExtraWarning();
    if (extraWarning != null) {
      console.println();
      console.println(extraWarning);
      // With a warning, the user's OK or Cancel answer becomes the page's result, so Cancel keeps
      // the wizard from moving on.
      return console.askOkCancel(FrontendMessages.getMessage("continue.question.console"));
    }

    return true;
  }
}
