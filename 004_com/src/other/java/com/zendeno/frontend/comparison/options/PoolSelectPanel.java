/*
 * Swing panel pairing a check box that switches on a specific memory pool with a combo box of pool
 * names. Every fill starts with resetItems, so a bracketed placeholder always sits at index 0. The
 * combo box is usable only while the check box is both ticked and enabled. The memory comparison
 * page listens to the check box and reads the choice through getSelectedPool and isPoolValid.
 */
package com.zendeno.frontend.comparison.options;

import com.welneria.framework.wizard.WizardControl;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PoolSelectPanel extends JPanel implements WizardControl {
	/**
	 * The placeholder is recognized by reference to this single instance, so a pool whose name
	 * equals its text still counts as a real pool in isPoolValid.
	 */
	private static final String PLACEHOLDER_TEXT = '[' + FrontendMessages.getMessage("choose.one.menu") + ']';

	private JComboBox<String> poolComboBox;
	private JCheckBox specialPoolCheckBox;

	public PoolSelectPanel() {
		specialPoolCheckBox = new JCheckBox(FrontendMessages.getMessage("use.special.pool.checkbox"));

		poolComboBox = new JComboBox<String>();
		resetItems();

		setLayout(new MigLayout("insets 0", "[][grow, fill]", "[]"));

		add(specialPoolCheckBox);
		add(poolComboBox);
	}

	public void updateEnabledState() {
		// Requiring isEnabled as well keeps the combo box off while the whole panel is disabled,
		// even if the check box remains ticked.
		poolComboBox.setEnabled(specialPoolCheckBox.isSelected() && specialPoolCheckBox.isEnabled());
	}

	public void setPoolItems(List<String> poolList) {
		Object o = poolComboBox.getSelectedItem();
		String oldSelection;
		// A placeholder selection is not carried over. A real pool name is reselected below if it
		// reappears in the new list; otherwise the placeholder stays selected.
		if (o == PLACEHOLDER_TEXT) {
			oldSelection = null;
		} else {
			oldSelection = (String) o;
		}
		resetItems();

		if (poolList == null) return;

		for (String next : poolList) {
			poolComboBox.addItem(next);
			// reset old selection
			if (next.equals(oldSelection)) {
				poolComboBox.setSelectedItem(next);
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		specialPoolCheckBox.setEnabled(enabled);
		updateEnabledState();
	}

	public void setSpecialPoolSelected(boolean selected) {
		specialPoolCheckBox.setSelected(selected);
		updateEnabledState();
	}

	public boolean isSpecialPoolSelected() {
		return specialPoolCheckBox.isSelected();
	}

	public void resetItems() {
		poolComboBox.removeAllItems();
		poolComboBox.addItem(PLACEHOLDER_TEXT);
	}

	public String getSelectedPool() {
		// Index 0 always holds the placeholder, so it means no pool has been chosen.
		if (poolComboBox.getSelectedIndex() == 0) return null; // no selection
		return (String) poolComboBox.getSelectedItem();
	}

	public void selectPool(String poolName) {
		poolComboBox.setSelectedItem(poolName);
	}

	public boolean isSpecialPoolCheckBox(Object o) {
		return o == specialPoolCheckBox;
	}

	public void addCheckBoxListener(ActionListener l) {
		specialPoolCheckBox.addActionListener(l);
	}

	public boolean isPoolValid() {
		return !specialPoolCheckBox.isSelected() || poolComboBox.getSelectedItem() != PLACEHOLDER_TEXT;
	}

	public JComboBox getPoolComboBox() {
		return poolComboBox;
	}
}
