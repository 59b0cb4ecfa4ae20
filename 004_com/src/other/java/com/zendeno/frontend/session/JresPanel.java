/*
 * Pairs a JRE combo box with a button that opens the JRE configuration dialog and then updates the
 * box from the edited settings. A caller may supply a shared combo model; in that case refreshJres
 * leaves refreshing to the caller, while the dialog path still rebuilds the box's model. The
 * dialog is created on first use and reused afterwards.
 */
package com.zendeno.frontend.session;

import com.zendeno.backend.settings.GeneralSettings;
import com.zendeno.backend.settings.Jre;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.session.general.jre.JreConfigDialog;

import java.awt.Window;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JresPanel extends JPanel {
  /**
   * Component name given to the configure button, public so that other code can find the button by
   * name.
   */
  public static final String CONFIGURE_BUTTON_NAME = "configureJres";

  private JreComboBox jreComboBox;
  private Window owner;
  private JButton configureButton;
  private JreConfigDialog jreConfigDialog;
  private DefaultComboBoxModel<Jre> jreModel;

  public JresPanel(Window owner) {
    this(owner, null);
  }

  public JresPanel(Window owner, DefaultComboBoxModel<Jre> model) {
    this.owner = owner;
    // Null means the combo box keeps its own model.
    jreModel = model;
    createComponents();
    layoutComponents();
    addListeners();
  }

  private void createComponents() {
    jreComboBox = new JreComboBox();
    if (jreModel != null)
      jreComboBox.setModel(jreModel);

    configureButton = new JButton(FrontendMessages.getMessage("configure.jres.action"));
    configureButton.setName(CONFIGURE_BUTTON_NAME);
  }

  private void layoutComponents() {
    setLayout(new MigLayout("insets 0", "[grow][]"));

    add(jreComboBox, "growx");
    add(configureButton);
  }

  private void addListeners() {
    configureButton.addActionListener(e -> openJreConfigDialog());
  }

  private void openJreConfigDialog() {
    // To detect addition of a new JRE, save old VM count
    GeneralSettings generalSettings = ConfigManager.getInstance().getGeneralSettings();
    // Counted before the dialog opens so that a change from no JREs to exactly one can be detected
    // afterwards.
    int oldCount = generalSettings.getJres().size();

    if (jreConfigDialog == null)
      jreConfigDialog = new JreConfigDialog(owner);
    jreConfigDialog.setVisible(true);
    // A canceled dialog leaves the combo box untouched.
    if (jreConfigDialog.isCanceled())
      return;

    // Rebuilds the list from the settings, keeping the previous selection by name or falling back
    // to the default JRE.
    jreComboBox.refreshJres();

    Jre jre = jreConfigDialog.getSelectedJre();
    // Priority order: first the JRE chosen in the dialog; otherwise, if the list went from 0 to 1
    // entries, that sole entry; otherwise whatever refreshJres selected.
    if (jre != null)
      jreComboBox.setSelectedItem(jre);
    else if (oldCount == 0 && generalSettings.getJres().size() == 1)
      jreComboBox.setSelectedItem(generalSettings.getJres().get(0)); // Automatically select new VM if it is the only one

    Jre selectedJre = jreComboBox.getSelectedJre();
    // As a last resort, an empty or invalid selection is replaced by the dialog settings' default
    // JRE when one is named; selectByName keeps the selection if no entry has that name.
    if ((selectedJre == null || !selectedJre.isValid()) && !jreConfigDialog.getSettings().getDefaultJreName().isEmpty())
      jreComboBox.selectByName(jreConfigDialog.getSettings().getDefaultJreName());
  }

  public void refreshJres() {
    // A model supplied from outside is not refreshed here
    if (jreModel == null)
      jreComboBox.refreshJres();
  }

  public void selectJre(Jre jre) {
    jreComboBox.setSelectedItem(jre);
  }

  public Jre getSelectedJre() {
    return (Jre)jreComboBox.getSelectedItem();
  }

  public JComponent getJreComboBox() {
    return jreComboBox;
  }
}
