/*
 * Panel with a special-pool check box and a combo of pool names that starts with a placeholder
 * entry. The combo is enabled only while the box is both checked and enabled. Replacing the pool
 * list keeps the earlier choice when that name is still present.
 */
package com.zendeno.frontend.comparison.memory3;

import com.welneria.framework.wizard.InputWidget;

import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MemoryPoolSelector extends JPanel
        implements InputWidget
{
    /**
     * Compared by reference in this class; this matches because the combo holds this same
     * constant.
     */
    private static final String CHOOSE_ONE_LABEL = "[Choose one]";
    private JComboBox poolCombo;
    private JCheckBox specialPoolCheck = new JCheckBox("Use special pool:");

    public MemoryPoolSelector()
    {
        poolCombo = new JComboBox();
        resetPools();
        setLayout(new MigLayout("insets 0", "[][grow, fill]", "[]"));
        add(specialPoolCheck);
        add(poolCombo);
    }

    public void updateEnabled()
    {
        // Both conditions matter: a checked box on a disabled panel still leaves the combo
        // disabled.
        poolCombo.setEnabled(specialPoolCheck.isSelected() && specialPoolCheck.isEnabled());
    }

    public void setPools(List poolNames)
    {
        Object poolName = poolCombo.getSelectedItem();
        // The placeholder maps to no remembered pool.
        String selectedPool = poolName != CHOOSE_ONE_LABEL ? (String) poolName : null;

        resetPools();
        // A null list leaves only the placeholder, which is then the selected entry.
        if (poolNames == null)
            return;
        for (Iterator iterator = poolNames.iterator(); iterator.hasNext();)
        {
            String pool = (String) iterator.next();
            poolCombo.addItem(pool);
            // Example: with A chosen before and a new list of B, A, A is reselected; if A is
            // absent, the placeholder stays selected.
            if (pool.equals(selectedPool))
                poolCombo.setSelectedItem(pool);
        }

    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        specialPoolCheck.setEnabled(enabled);
        // Re-derive the combo state so it follows the panel's new enabled state.
        updateEnabled();
    }

    public void setUseSpecialPool(boolean special)
    {
        specialPoolCheck.setSelected(special);
        updateEnabled();
    }

    public boolean isUseSpecialPool()
    {
        return specialPoolCheck.isSelected();
    }

    public void resetPools()
    {
        poolCombo.removeAllItems();
        poolCombo.addItem(CHOOSE_ONE_LABEL);
    }

    public String getSelectedPool()
    {
        // Index 0 is the placeholder, so it means no pool.
        if (poolCombo.getSelectedIndex() == 0)
            return null;
        else
            return (String) poolCombo.getSelectedItem();
    }

    public void selectPool(String name)
    {
        // For a non-editable combo, a name that is not in the list leaves the selection unchanged.
        poolCombo.setSelectedItem(name);
    }

    public boolean isSpecialPoolCheckBox(Object object)
    {
        return object == specialPoolCheck;
    }

    public void addCheckBoxListener(ActionListener actionListener)
    {
        specialPoolCheck.addActionListener(actionListener);
    }

    public boolean hasValidSelection()
    {
        // Valid when no special pool is wanted, or when a real pool rather than the placeholder is
        // chosen.
        return !specialPoolCheck.isSelected() || poolCombo.getSelectedItem() != CHOOSE_ONE_LABEL;
    }

    public JComboBox getPoolCombo()
    {
        return poolCombo;
    }
}
