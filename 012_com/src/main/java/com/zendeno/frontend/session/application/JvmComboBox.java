package com.zendeno.frontend.session.application;

import com.zendeno.frontend.core.AppServices;
import com.zendeno.frontend.settings2.JvmConfig;
import com.zendeno.frontend.settings2.JvmRegistry;

import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A JComboBox containing a list of registered JVMs.
 */
public class JvmComboBox extends JComboBox {

    private DefaultComboBoxModel model;

    /**
     * Fills the given combo box with registered JVMs.
     * After this operation, an item will be selected whose ID
     * matches the ID of the item that was previously selected
     * (if any). If no such item exists, the default JVM will
     * be selected. If even that doesn't exists, the combo box
     * will be empty and nothing will be selected.
     * @param model Combo box model
     */
    public static void fillVmList(DefaultComboBoxModel model) {
        // remember selection
        JvmConfig selected = (JvmConfig) model.getSelectedItem();

        JvmRegistry jvmRegistry = AppServices.getApplication().configurePlatformDefaults();
        List jvmConfigs = jvmRegistry.getJvmConfigurations();

        model.removeAllElements();

        for (Iterator it = jvmConfigs.iterator(); it.hasNext();) {
            JvmConfig next = (JvmConfig) it.next();

            model.addElement(next);
        }

        // if nothing was previously selected, or if the previously selected JVM
        // isn't registered anymore, select the default JVM
        JvmConfig newSelected = null;

        if (selected != null) {
            // The match is by ID, not by identity, so a JVM whose config object was re-created is
            // still found and selected again.
            newSelected = jvmRegistry.findJvmConfiguration(selected.getId());
        }

        if (newSelected == null) {
            newSelected = jvmRegistry.findJvmConfiguration(jvmRegistry.getDefaultJvmConfigurationId());
        }

        // may be null if registry is empty
        model.setSelectedItem(newSelected);
    }

    /**
     * Builds a new combo box.
     */
    public JvmComboBox() {
        this(null);
    }

    /**
     * Builds a new combo box.
     * @param model Combo box model to use (may be null to use the combo box's own model)
     */
    public JvmComboBox(DefaultComboBoxModel model) {
        // A non-null model is owned by the caller and filled through fillVmList; populateIfNeeded
        // then leaves it alone.
        this.model = model;

        if (model != null) {
            setModel(model);
        }
    }

    /**
     * Fills the combo box with registered JVMs. This must be called
     * at least once before a combo box built without a model can be used.
     * Calling this method has no effect if a non-null model was passed
     * to the constructor.
     */
    public void populateIfNeeded() {
        if (model == null) {
            fillVmList((DefaultComboBoxModel) getModel());
        }
    }
}
