/*
 * A wizard page asking whether the profiled application runs on this computer or on a remote one,
 * and which platform the remote one uses. Two radio buttons share one group, with "local" selected
 * first. A combo box listing every Platform value is enabled only while "remote" is selected. The
 * radios send their action events to this page's actionPerformed, which keeps the combo's enabled
 * state in step and passes all other events to the superclass. getSelectedPlatform returns null to
 * mean local.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.probe.Platform;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class PlatformStep extends ConfigFileUtil {

  private final static String className = PlatformStep.class.getName();

  public static final String localRadioName = "local";
  public static final String remoteRadioName = "remote";
  public static final String platformsDropdownName = "platformsDropdown";

  private JRadioButton localRadio;
  private JRadioButton remoteRadio;

  private ButtonGroup radioGroup;
  private JComboBox<Platform> platformCombo;


  public PlatformStep(IntegrationWizard wizard) {
    super(wizard, className);
    setUp();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Compares the event source by identity and re-syncs the combo for either radio.
    if (source == localRadio || source == remoteRadio) {
      updateDropdown();
    }
    else super.actionPerformed(e);
  }

  public Platform getSelectedPlatform() {
    // The combo keeps its selection while disabled, but that selection is ignored whenever "local"
    // is chosen.
    return localRadio.isSelected() ? null : (Platform) platformCombo.getSelectedItem();
  }

  @Override
  public JPanel buildPanel() {
    // The row constraints put paragraph gaps after the intro text and after the location label.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[]para[][][]"));

    panel.add(new MessageLabel(FrontendMessages.getText("integration.platform.remote", "The profiled application can either run on this computer or on a remote computer. If the \"remote computer\" option is selected, ZendeNo must be installed on that computer.")), "growx");
    panel.add(new JLabel(FrontendMessages.getMessage("profiled.application.location.label")));
    panel.add(localRadio);
    panel.add(remoteRadio);

    // The label's enabled state follows the combo, so both grey out together. "split" keeps them
    // in one cell, indented by dropdownGap.
    panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("remote.platform.label")), platformCombo), "split, gapleft " + dropdownGap);
    panel.add(platformCombo, "growx");

    return panel;
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    localRadio = new JRadioButton(FrontendMessages.getMessage("on.this.computer.radio"), true);
    localRadio.setName(localRadioName);
    remoteRadio = new JRadioButton(FrontendMessages.getMessage("on.remote.computer.radio"));
    remoteRadio.setName(remoteRadioName);
    radioGroup = new ButtonGroup();
    radioGroup.add(localRadio);
    radioGroup.add(remoteRadio);

    platformCombo = new JComboBox<>(Platform.values());
    platformCombo.setName(platformsDropdownName);
    // Since local starts selected, this first call leaves the combo disabled.
    updateDropdown();
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    // The page itself is the radios' listener, and events reach actionPerformed above.
    localRadio.addActionListener(this);
    remoteRadio.addActionListener(this);
  }

  @Override
  protected String getHeading() {
    return FrontendMessages.getMessage("profiled.application.located.question.label");
  }


  private void updateDropdown() {
    platformCombo.setEnabled(remoteRadio.isSelected());
  }

  @Override
  public boolean runInConsole(Console console) throws UserCanceledException {
    // The console path asks nothing and leaves "local" selected, so getSelectedPlatform returns
    // null.
    return true;
  }
}
