/*
 * A checkbox that turns on a "special pool" option, plus a combo of names to choose for it. The
 * combo is enabled only while the checkbox is both ticked and enabled. Index 0 of the combo is
 * always the chooseOneLabel placeholder, and the code tells it apart by reference, so
 * getSelectedName and isSelectionValid never treat it as a name. setNames refills the combo and
 * keeps the earlier choice if it is still listed. Owners learn of checkbox clicks through
 * addCheckListener and isCheckBox.
 */
package com.zendeno.frontend.comparison.base;

import com.welneria.framework.wizard.WizardComponent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.SnapshotMessages;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SpecialPoolPanel extends JPanel implements WizardComponent {

    /**
     * This single instance is what the combo holds, so the == checks below recognise the
     * placeholder.
     */
    private static final String chooseOneLabel = "[" + FrontendMessages.getMessage("choose.one.menu") + "]";

    private JComboBox<String> snapshotCombo;
    private JCheckBox specialPoolCheckBox;

    public SpecialPoolPanel() {
        specialPoolCheckBox = new JCheckBox(SnapshotMessages.getString("use.special.pool.checkbox"));
        snapshotCombo = new JComboBox<String>();
        resetItems();

        setLayout(new MigLayout("insets 0", "[][grow, fill]", "[]"));

        add(specialPoolCheckBox);
        add(snapshotCombo);
    }

    public void updateEnabled() {
        // This is recomputed after every change to the checkbox's selection or enabled state.
        snapshotCombo.setEnabled(specialPoolCheckBox.isSelected() && specialPoolCheckBox.isEnabled());
    }

    public void setNames(List<String> names) {
        Object selected = snapshotCombo.getSelectedItem();
        String selectedStr;
        // The comparison is by reference, which works because the combo contains exactly this
        // constant object.
        if (selected == chooseOneLabel)
            selectedStr = null;
        else
            selectedStr = (String) selected;
        resetItems();
        // A null list leaves only the placeholder, which is selected.
        if (names == null)
            return;
        for (String name : names) {
            snapshotCombo.addItem(name);
            // When the old name is gone, the placeholder stays selected, since a default combo
            // model selects the first item added to an empty list.
            if (name.equals(selectedStr))
                snapshotCombo.setSelectedItem(name);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling the panel also enables the checkbox, and the combo then follows the combined
        // rule.
        super.setEnabled(enabled);
        specialPoolCheckBox.setEnabled(enabled);
        updateEnabled();
    }
    
    public void setSpecialPoolSelected(boolean selected) {
        specialPoolCheckBox.setSelected(selected);
        updateEnabled();
    }

    public boolean isSpecialPoolSelected() {
        return specialPoolCheckBox.isSelected();
    }

    public void resetItems() {
        snapshotCombo.removeAllItems();
        snapshotCombo.addItem(chooseOneLabel);
    }

    public String getSelectedName() {
        if (snapshotCombo.getSelectedIndex() == 0)
            return null;
        return (String) snapshotCombo.getSelectedItem();
    }

    public void setSelectedName(String selectedName) {
        // For this non-editable combo, a name that is not in the list leaves the selection
        // unchanged.
        snapshotCombo.setSelectedItem(selectedName);
    }

    public boolean isCheckBox(Object component) {
        return component == specialPoolCheckBox;
    }

    public void addCheckListener(ActionListener listener) {
        specialPoolCheckBox.addActionListener(listener);
    }

    public boolean isSelectionValid() {
        // The selection is valid when the special pool is off or a real name has been picked.
        return !specialPoolCheckBox.isSelected() || snapshotCombo.getSelectedItem() != chooseOneLabel;
    }

    public JComboBox getComboBox() {
        return snapshotCombo;
    }

}
