/*
 * Panel with a check box that turns on a special pool and a combo box of pool names whose first
 * entry is a placeholder string. The combo is enabled only while the box is both checked and
 * enabled, so each change to the box's state goes through updateComboState. setPoolNames rebuilds
 * the names and keeps an earlier choice that is still present. isValidSelection accepts an
 * unchecked box or any real pool name.
 */
package com.zendeno.frontend.comparison3;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import com.zendeno.frontend.comparison.wizard.PoolOptions;
import net.miginfocom.swing.MigLayout;

public class SpecialPoolPanel extends JPanel implements PoolOptions {
    private static final String PLACEHOLDER = "[Choose one]";
    private JComboBox poolCombo;
    private JCheckBox enableBox = new JCheckBox("Use special pool:");

    public SpecialPoolPanel() {
        poolCombo = new JComboBox();
        resetCombo();

        setLayout(new MigLayout("insets 0", "[][grow, fill]", "[]"));
        add(enableBox);
        add(poolCombo);
    }

    public void updateComboState() {
        poolCombo.setEnabled(enableBox.isSelected() && enableBox.isEnabled());
    }

    public void setPoolNames(List<String> names) {
        Object oldValue = poolCombo.getSelectedItem();
        // Identity comparison works because the combo holds the very PLACEHOLDER constant that
        // resetCombo added.
        if (oldValue == PLACEHOLDER)
            oldValue = null;
        resetCombo();
        // With null names only the placeholder remains, and it is selected.
        if (names == null)
            return;
        for (String name: names) {
            poolCombo.addItem(name);
            if (name.equals(oldValue))
                poolCombo.setSelectedItem(name);
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        enableBox.setEnabled(enabled);
        updateComboState();
    }

    public void setUseSpecialPool(boolean selected) {
        enableBox.setSelected(selected);
        updateComboState();
    }

    public boolean isUseSpecialPool() {
        return enableBox.isSelected();
    }

    public void resetCombo() {
        poolCombo.removeAllItems();
        poolCombo.addItem(PLACEHOLDER);
    }

    public String getSelectedPool() {
        // Index 0 is always the placeholder, so it reads as no pool.
        if (poolCombo.getSelectedIndex() == 0)
            return null;
        return (String) poolCombo.getSelectedItem();
    }

    public void selectPool(String name) {
        poolCombo.setSelectedItem(name);
    }

    public boolean isEnableBox(Object source) {
        return source == enableBox;
    }

    public void addCheckBoxListener(ActionListener listener) {
        enableBox.addActionListener(listener);
    }

    public boolean isValidSelection() {
        return !enableBox.isSelected() || poolCombo.getSelectedItem() != PLACEHOLDER;
    }

    public JComboBox getPoolCombo() {
        return poolCombo;
    }
}
