package com.zendeno.frontend.comparison3;

import com.welneria.framework.wizard.WizardMarker;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel containing checkbox and combo box for selecting whether and which special memory pool should be compared.
 */
public class SpecialPoolPanel extends JPanel implements WizardMarker {

	private static final String CHOOSE_ONE_TEXT = "[Choose one]";
	
	/** combo box with one placeholder entry and the memory pools that are in all snapshots */
	private JComboBox<String> poolComboBox;
	private JCheckBox specialPoolCheckBox;
	
	public SpecialPoolPanel() {
		super();

		specialPoolCheckBox = new JCheckBox("Use special pool:");
		poolComboBox = new JComboBox<String>();
		resetPoolNames();

		setLayout(new MigLayout("insets 0", "[][grow, fill]", "[]"));
		add(specialPoolCheckBox);
		add(poolComboBox);
	}
	
	/**
	 * Updates the enabled states of the combo box based on the check box selection.
	 */
	public void updateEnabled() {
		// The combo box is enabled only when the check box is both checked and enabled.
		boolean schedEnabled = specialPoolCheckBox.isSelected() && specialPoolCheckBox.isEnabled();
		poolComboBox.setEnabled(schedEnabled);
	}
	
	/**
	 * Sets the list of memory pool names to the given values.
	 * @param names memory pool names or <b>null</b> if the list should be cleared
	 */
	public void setPoolNames(List<String> names) {
		// The placeholder is compared by reference, and it is always the same constant instance.
		Object selectedObject = poolComboBox.getSelectedItem();
		String selectedName = selectedObject == CHOOSE_ONE_TEXT ? null : (String)selectedObject;

		resetPoolNames();

		if (names == null) {
			return;
		}

		// Selects the pool that was chosen before if it is still in the list. Otherwise the
		// selection falls back to the placeholder.
		for (String name : names) {
			poolComboBox.addItem(name);
			if (name.equals(selectedName)) {
				poolComboBox.setSelectedItem(name);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		specialPoolCheckBox.setEnabled(enabled);
		updateEnabled();
	}
	
	public void setUsed(boolean used) {
		specialPoolCheckBox.setSelected(used);
		updateEnabled();
	}
	
	public boolean isUsed() {
		return specialPoolCheckBox.isSelected();
	}
	
	/**
	 * Removes all items from the combo box, but adds the CHOOSE_ONE_TEXT item.
	 */
	public void resetPoolNames() {
		poolComboBox.removeAllItems();
		poolComboBox.addItem(CHOOSE_ONE_TEXT);
	}
	
	/**
	 * Returns the selected memory pool or <b>null</b> if no memory pool is selected.
	 */
	public String getSelectedPool() {
		if (poolComboBox.getSelectedIndex() == 0) {
			return null;
		}
		else {
			return (String)poolComboBox.getSelectedItem();
		}
	}
	
	public void selectPool(String poolName) {
		poolComboBox.setSelectedItem(poolName);
	}
	
	public boolean isCheckBoxSource(Object source) {
		return source == specialPoolCheckBox;
	}

	public void addUsedListener(ActionListener snapshotListener) {
		specialPoolCheckBox.addActionListener(snapshotListener);
	}
	
	/**
	 * A pool choice is invalid only when the check box is checked and the placeholder is still
	 * selected.
	 */
	public boolean isPoolValid() {
		return !specialPoolCheckBox.isSelected() || (poolComboBox.getSelectedItem() != CHOOSE_ONE_TEXT);
	}
	
	public JComboBox getPoolComboBox() {
		return poolComboBox;
	}
}
