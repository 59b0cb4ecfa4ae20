/*
 * Combines a JRE combo box with a button that opens the JRE configuration dialog, and updates the
 * combo after the dialog is confirmed. The combo uses either a model supplied by the caller or its
 * own, and refresh reloads only its own. After a confirmed dialog the box is reloaded from the
 * global settings and a selection is then picked. A newly added JRE comes first, otherwise the
 * sole JRE when the list grew from empty to one entry, and finally a same-named JRE when the
 * current selection is missing or not usable.
 */
package com.zendeno.frontend.application;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.general.jres.JreSelectionDialog;
import com.zendeno.config.ConfigManager;
import com.zendeno.export.AppSettings;
import com.zendeno.settings3.Jre;

import java.awt.Window;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JreSelectionPanel extends JPanel
{
    public static final String CONFIGURE_JRES_NAME = "configureJres";

    private Window owner;
    /**
     * Created lazily on the first click and reused on later clicks.
     */
    private JreSelectionDialog configDialog;
    private JreComboBox jreComboBox;
    private JButton configureButton;
    private DefaultComboBoxModel<Jre> jreModel;

    public JreSelectionPanel(Window owner)
    {
        this(owner, null);
    }

    public JreSelectionPanel(Window owner,
                             DefaultComboBoxModel<Jre> jreModel)
    {
        this.owner = owner;
        this.jreModel = jreModel;
        createComponents();
        layoutComponents();
        addListeners();
    }

    private void createComponents()
    {
        jreComboBox = new JreComboBox();
        // A supplied model replaces the combo's default one; refresh then skips reloading it.
        if (jreModel != null) {
            jreComboBox.setModel(jreModel);
        }
        configureButton = new JButton(FrontendMessages.getMessage("configure.jres.action"));
        configureButton.setName(CONFIGURE_JRES_NAME);
    }

    private void layoutComponents()
    {
        setLayout(new MigLayout("insets 0", "[grow][]"));
        add(jreComboBox, "growx");
        add(configureButton);
    }

    private void addListeners()
    {
        configureButton.addActionListener(e -> openConfigDialog());
    }

    private void openConfigDialog()
    {
        AppSettings generalSettings = ConfigManager.getInstance().getGlobalSettings();
        // Size before the dialog opens; 0 here and 1 afterwards means the first JRE was just
        // created, and that JRE is then selected.
        int oldSize = generalSettings.getJvmConfigurations().size();
        
        if (configDialog == null) {
            configDialog = new JreSelectionDialog(owner);
        }
        configDialog.setVisible(true);
        if (configDialog.isCanceled()) {
            return;
        }

        // Reloading first restores the previous selection by name, which the steps below may
        // override.
        jreComboBox.reload();

        Jre firstNewJre = configDialog.getFirstNewJre();
        if (firstNewJre != null) {
            // If a new JRE has been configured, select that new JRE
            jreComboBox.setSelectedItem(firstNewJre);
        } else if (oldSize == 0 && generalSettings.getJvmConfigurations().size() == 1) {
            jreComboBox.setSelectedItem(generalSettings.getJvmConfigurations().get(0));
        }
        
        Jre selectedJre = jreComboBox.getSelectedJre();
        // getSelectedName must return a non-null string here, since isEmpty is called on it.
        if ((selectedJre == null || !selectedJre.isUsable()) && !configDialog.getJreListPanel().getSelectedName().isEmpty()) {
            // The selected JRE is no longer usable - select a JRE with the same name, if it exists
            jreComboBox.selectByName(configDialog.getJreListPanel().getSelectedName());
        }
    }

    public void refresh()
    {
        if (jreModel == null) {
            jreComboBox.reload();
        }
    }
    
    public void selectJre(Jre jreConfig)
    {
        jreComboBox.setSelectedItem(jreConfig);
    }

    public Jre getSelectedJre()
    {
        return (Jre)jreComboBox.getSelectedItem();
    }

    public JComponent getJreComponent()
    {
        return jreComboBox;
    }
}
