/*
 * Row with a JVM combo box and a button that opens a JreDialog for editing the JVM catalog. After
 * the dialog is confirmed, the combo is rebuilt from the catalog and a JVM is chosen by a fixed
 * order of fallbacks. A model passed to the constructor replaces the combo's own model; without
 * one, refreshIfNeeded reloads the combo itself.
 */
package com.zendeno.frontend.launch;

import com.zendeno.config.ConfigManager;
import com.zendeno.config.jvm.JvmCatalog;
import com.zendeno.config.jvm.JvmInfo;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.session.jre.config.JreDialog;

import java.awt.Window;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JresPanel extends JPanel {
    public static final String CONFIGURE_BUTTON_NAME = "configureJres";

    private DefaultComboBoxModel<JvmInfo> jreModel;
    private JreDialog jreDialog;
    private JreComboBox jreCombo;
    private JButton configureButton;
    private Window owner;

    public JresPanel(Window owner) {
        this(owner, null);
    }

    public JresPanel(Window owner, DefaultComboBoxModel<JvmInfo> jreModel) {
        this.owner = owner;
        this.jreModel = jreModel;
        createComponents();
        layoutComponents();
        addListeners();
    }

    private void createComponents() {
        jreCombo = new JreComboBox();
        if (jreModel != null) {
            jreCombo.setModel(jreModel);
        }

        configureButton = new JButton(FrontendMessages.getMessage("configure.jres.action"));
        configureButton.setName(CONFIGURE_BUTTON_NAME);
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0", "[grow][]"));
        add(jreCombo, "growx");
        add(configureButton);
    }

    private void addListeners() {
        configureButton.addActionListener((e) -> openJreDialog());
    }

    private void openJreDialog() {
        JvmCatalog catalog = ConfigManager.getInstance().getJvmCatalog();
        // Counted before the dialog opens, so a change from zero JVMs to one can be detected
        // afterwards.
        int numberOfConfiguredJvms = catalog.getJvms().size();

        // The dialog is created on the first click and reused on later ones.
        if (jreDialog == null) {
            jreDialog = new JreDialog(owner);
        }

        jreDialog.setVisible(true);
        // isCanceled is read right after setVisible returns. On cancel the combo keeps its model
        // and selection untouched.
        if (jreDialog.isCanceled()) {
            return;
        }

        jreCombo.reloadModel();
        JvmInfo selectedJvm = jreDialog.getSelectedJvm();
        // First choice is the JVM selected in the dialog. Second, if the catalog went from 0 JVMs
        // to exactly 1, that single entry is used.
        if (selectedJvm != null) {
            jreCombo.setSelectedItem(selectedJvm);
        } else if (numberOfConfiguredJvms == 0 && catalog.getJvms().size() == 1) {
            // the first JVM that was just configured becomes the selection
            jreCombo.setSelectedItem(catalog.getJvms().get(0));
        }

        JvmInfo jreSelection = jreCombo.getSelectedJre();
        // Last fallback: when the selection is null or not available, the id picked in the
        // dialog's config panel is matched by id. An empty id skips this step.
        if ((jreSelection == null || !jreSelection.isAvailable()) && !jreDialog.getConfigPanel().getSelectedJvmId().isEmpty()) {
            jreCombo.selectByName(jreDialog.getConfigPanel().getSelectedJvmId());
        }
    }

    public void refreshIfNeeded() {
        // Runs only for a panel without a passed-in model.
        if (jreModel == null) {
            jreCombo.reloadModel();
        }
    }

    public void setSelectedJre(JvmInfo jvmInfo) {
        jreCombo.setSelectedItem(jvmInfo);
    }

    public JvmInfo getSelectedJre() {
        return (JvmInfo) jreCombo.getSelectedItem();
    }

    public JComponent asComponent() {
        // Returns the combo alone, not the panel with the configure button.
        return jreCombo;
    }
}
