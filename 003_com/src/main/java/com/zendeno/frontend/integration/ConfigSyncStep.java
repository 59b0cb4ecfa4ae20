/*
 * Builds the wizard screen where the user picks whether the profiling agent gets its settings when
 * the GUI connects or from a config directory at startup, and collects that directory along with
 * the sync options. initComponents creates the directory field, the radio group and the
 * ConfigSyncOptions panel. loadSettings fills the options from the session config, and createPanel
 * lays them out so that the field and options are enabled only while the startup mode is selected.
 * actionPerformed checks the input when Next is pressed, and applyTo copies the result into an
 * AgentConfig. When the wizard is not attaching to a local JVM, the radio group is not shown and
 * startup mode is forced.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.LayoutConstants;
import com.welneria.framework.gui.MultiLineLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.config.AgentConfig;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.config.sync.ConfigSyncOptions;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ConfigSyncStep extends WizardScreen {
  public static final String className = ConfigSyncStep.class.getName();
  /**
   * Set as the component name of the directory field in initComponents.
   */
  public static final String configDirName = "configDir";

  private JTextField configDirField;
  private EnumRadioGroup<ApplyMode> modeSelector;
  private ConfigSyncOptions syncOptions;

  public ConfigSyncStep(SetupWizard wizard) {
    super(wizard, className);
    init();
  }

  @Override
  public String getScreenName() {
    return FrontendMessages.getMessage("config.synchronization.index.label");
  }

  @Override
  protected String getTitle() {
    return FrontendMessages.getMessage("choose..profiling.settings.synchronization");
  }

  public String getConfigDir() {
    // Trimmed, so input made only of whitespace reads as empty, which is the same test
    // actionPerformed uses to reject it.
    return configDirField.getText().trim();
  }

  public boolean isAutoSync() {
    return syncOptions.isAutoSync();
  }

  public boolean isSyncOnSave() {
    return syncOptions.isSyncOnSave();
  }

  public File getConfigFile() {
    return syncOptions.getConfigFile();
  }

  public String getSyncMode() {
    return syncOptions.getSyncMode();
  }

  public boolean isRemoteConfig() {
    return syncOptions.isRemoteConfig();
  }

  public String getRemoteDir() {
    return syncOptions.getRemoteDir();
  }

  /**
   * Delegates everything except the directory to syncOptions; the directory is written only when
   * sync-on-save is on, and otherwise the AgentConfig keeps whatever directory it already had.
   */
  public void applyTo(AgentConfig agentConfig) {
    syncOptions.applyTo(agentConfig);
    if (syncOptions.isSyncOnSave()) {
      agentConfig.setConfigDirectory(getConfigDir());
    }
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    // Checks run only for the Next button with startup mode selected; in apply-on-connect mode, or
    // for any other button, the event goes straight to the superclass.
    if (evt.getSource() == nextButton && modeSelector.isSelected(ApplyMode.APPLY_AT_STARTUP)) {
      if (configDirField.getText().trim().isEmpty()) {
        DialogUtil.showMessage(getWizard(), FrontendMessages.getMessage("enter.remote.config.file.alert"), null, JOptionPane.ERROR_MESSAGE);
        configDirField.requestFocus();
        // Returning before super.actionPerformed keeps the wizard on this screen.
        return;
      }
      // Reached only once the directory is non-empty; a false result from the options panel also
      // keeps the screen from advancing.
      if (!syncOptions.validateInput()) {
        return;
      }
    }

    super.actionPerformed(evt);
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    configDirField = new JTextField();
    configDirField.setName(configDirName);
    modeSelector = new EnumRadioGroup<>(ApplyMode.values());
    // createPanel and loadSettings use these fields directly, so they must already exist when
    // those methods run.
    syncOptions = new ConfigSyncOptions(true);
  }

  @Override
  public void loadSettings() {
    super.loadSettings();

    syncOptions.loadFrom(getWizard().getSessionConverter().getConfig());
  }

  @Override
  public JPanel createPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));

    // In local-JVM mode the user sees both modes; otherwise only the startup path is offered.
    boolean attach = getWizard().isLocalJvm();
    panel.add(new MultiLineLabel(getDescription(attach)), "spanx, growx");
    String indent;
    if (attach) {
      // Holds a leading comma because it is appended after other constraints, so the label and the
      // options panel line up under the radio buttons.
      indent = ", gapleft " + LayoutConstants.getIndent();
      modeSelector.addTo(panel, "spanx");
    } else {
      indent = "";
      // The radio group is never added to the panel here, so this preselection is what enables the
      // bound field and options and turns on the Next-button checks.
      modeSelector.setSelected(ApplyMode.APPLY_AT_STARTUP);
    }
    // The label follows the field's enabled state, and the field follows the startup button, so
    // all three enable and disable together.
    panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("config.directory.on.remote")), configDirField), "id txt, " + indent);
    panel.add(SwingLafUtils.bindEnabled(configDirField, modeSelector.getButton(ApplyMode.APPLY_AT_STARTUP)), "growx");
    panel.add(SwingLafUtils.bindEnabled(syncOptions, modeSelector.getButton(ApplyMode.APPLY_AT_STARTUP)), "growx, spanx" + indent);

    return panel;
  }

  private String getDescription(boolean attach) {
    if (attach) {
      return FrontendMessages.getText("config.sync.attach", "The profiling agent can receive its profiling settings when the connection is made from the ZendeNo GUI." +
                                          "\n\nHowever, class retransformations can take a lot of time. " +
                                          "For fast connections, you can specify the configuration at startup.");
    } else {
      return FrontendMessages.getText("config.sync.startup", "The profiling agent has to know the profiling settings at startup. " +
                                         "Since you have chosen not to wait for a connection from the GUI, " +
                                         "the config file has to be present on the remote computer.\n\n" +
                                         "Please choose where the config file will be located on the remote computer " +
                                         "and how you would like to synchronize it when the profiling settings are changed.");
    }
  }

  @Override
  public boolean printSummary(Console console) throws UserCanceledException {
    // Console mode asks nothing on this screen and returns true.
    return true;
  }

  public boolean isApplyOnConnect() {
    return modeSelector.isSelected(ApplyMode.APPLY_ON_CONNECT);
  }

  /**
   * Each label is looked up once, when the enum class initializes, and toString returns it.
   */
  public enum ApplyMode {
    APPLY_ON_CONNECT(FrontendMessages.getMessage("config.mode.apply.on.connect")),
    APPLY_AT_STARTUP(FrontendMessages.getMessage("config.mode.apply.at.startup"));

    private final String label;

    ApplyMode(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }
}
