/*
 * Combines a JreComboBox with a button that opens the JRE configuration dialog and afterwards
 * refreshes and adjusts the combo box selection. An optional DefaultComboBoxModel can be passed in
 * and shared. When one is given, refreshModel does not reload it, so the model's owner must
 * refresh it. The constructor creates, lays out and wires the components in that order, since the
 * later steps use the components created first.
 */
package com.zendeno.frontend.session2;

import com.zendeno.frontend.session.jre.config.JreDialog;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.AppSettings;
import com.zendeno.export.JreInstall;

import java.awt.Window;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JreConfigPanel extends JPanel {
  public static final String CONFIGURE_BUTTON_NAME="configureJres";

  private Window owner;
  private DefaultComboBoxModel<JreInstall> jreModel;
  private JButton configureButton;
  private JreComboBox jreCombo;

  /**
   * Created on the first click and reused for every later click.
   */
  private JreDialog jreDialog;

  public JreConfigPanel(Window owner) {
    this(owner,null);
  }

  public JreConfigPanel(Window owner, DefaultComboBoxModel<JreInstall> jreModel) {
    this.owner=owner;
    this.jreModel=jreModel;
    createComponents();
    layoutComponents();
    addListeners();
  }

  private void createComponents() {
    jreCombo=new JreComboBox();
    // Without a supplied model, the combo box keeps its own default model, which stays empty until
    // a reload fills it.
    if (jreModel!=null) jreCombo.setModel(jreModel);
    configureButton=new JButton("Configure JREs");
    configureButton.setName(CONFIGURE_BUTTON_NAME);
  }

  private void layoutComponents() {
    setLayout(new MigLayout("insets 0", "[grow][]"));
    add(jreCombo, "growx");
    add(configureButton);
  }

  private void addListeners() {
    configureButton.addActionListener(e -> onConfigureClicked());
  }

  private void onConfigureClicked() {
    AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();
    // The JRE count before the dialog opens is remembered so that adding the very first JRE can be
    // detected.
    int initJreCount = settings.getJvmConfigurations().size();

    if (jreDialog==null) jreDialog=new JreDialog(owner);
    jreDialog.setVisible(true);
    // A cancelled dialog leaves the combo box exactly as it was.
    if (jreDialog.isCanceled()) return;

    jreCombo.reloadJres();
    // Example: with 0 JREs before and exactly 1 after, that single JRE is selected even when
    // refreshModel found neither a previous selection nor a default for it.
    if (initJreCount==0 && settings.getJvmConfigurations().size()==1) {

      // select the newly configured JRE
      jreCombo.setSelectedItem(settings.getJvmConfigurations().get(0));
    }

    JreInstall selectedJre=jreCombo.getSelectedJre();
    // If the selection is still missing or invalid, this falls back to the JVM id chosen in the
    // dialog's config panel. selectByName matches that id against item keys.
    if ((selectedJre==null || !selectedJre.isValid()) && !jreDialog.getConfigPanel().getSelectedJvmId().isEmpty()) {
      jreCombo.selectByName(jreDialog.getConfigPanel().getSelectedJvmId());
    }
  }

  public void refreshModel() {
    // A panel given an external model never reloads it here; only the panel's own model is
    // refreshed.
    if (jreModel==null) jreCombo.reloadJres();
  }

  public void setSelectedJre(JreInstall jreInstall) {
    jreCombo.setSelectedItem(jreInstall);
  }

  public JreInstall getSelectedJre() {
    return (JreInstall) jreCombo.getSelectedItem();
  }

  public JComponent getJreSelector() {
    return jreCombo;
  }
}
