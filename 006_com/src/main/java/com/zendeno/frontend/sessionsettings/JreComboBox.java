/*
 * Combo box of JVM configurations read from the general settings in ConfigStore, drawn by
 * JvmListRenderer. refresh rebuilds its model through populateModel, which keeps the previous
 * choice where it can.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.gui.NoMinWidthComboBox;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.export.JreInstall;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class JreComboBox extends NoMinWidthComboBox {

    /**
     * Rebuilds the model from the configured JVMs, then reselects by id: first the configuration
     * with the old selection's id; if that lookup yields null, the default JVM id. If both yield
     * null, the selection is cleared and the renderer shows the not-configured marker.
     */
    public static void populateModel(DefaultComboBoxModel model) {
        JreInstall oldSelection = (JreInstall) model.getSelectedItem();
        GeneralSettings generalSettings = ConfigStore.getInstance().getOptionsStore();
        List<JreInstall> jvmConfigurations = generalSettings.getJvmConfigurations();
        model.removeAllElements();
        for (JreInstall jvmConfiguration : jvmConfigurations) {
            model.addElement(jvmConfiguration);
        }
        JreInstall selection = null;
        if (oldSelection != null) {
            selection = generalSettings.findJvmConfiguration(oldSelection.getId());
        }
        if (selection == null) {
            selection = generalSettings.findJvmConfiguration(generalSettings.getDefaultJvmId());
        }
        model.setSelectedItem(selection);
    }

    public JreComboBox() {
        super();
        setRenderer(new JvmListRenderer(this));
        setName("jres");
    }

    public void setSelectedJvm(JreInstall selectedJvm) {
        setSelectedItem(selectedJvm);
    }

    public JreInstall getSelectedJvm() {
        return (JreInstall) getSelectedItem();
    }
    
    public void refresh() {
        populateModel((DefaultComboBoxModel) getModel());
    }
}
