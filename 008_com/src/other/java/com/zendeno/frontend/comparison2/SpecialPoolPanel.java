package com.zendeno.frontend.comparison2;

import com.sylanex.ui.wizard.WizardComponent;

import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for choosing the special pool.
 * Contains a checkbox and a combo box.
 * The combo box is only enabled when the checkbox is selected.
 *
 */
public class SpecialPoolPanel extends JPanel implements WizardComponent
{
	private static final String CHOOSE_ONE = "[Choose one]";
	private JComboBox poolComboBox;
	private JCheckBox specialPoolCheckBox;

	public SpecialPoolPanel()
	{
		this.specialPoolCheckBox = new JCheckBox("Use special pool:");
		poolComboBox = new JComboBox();
		resetItems();

		setLayout(new MigLayout("insets 0", "[][grow, fill]", "[]"));
		add(specialPoolCheckBox);
		add(poolComboBox);
	}

	/**
	 * Updates the enabled states of the combo box depending
	 * upon the enabled and selected states of the checkbox.
	 */
	public void updateEnabled()
	{
		// The combo box is usable only when the checkbox is both enabled and checked.
		poolComboBox.setEnabled(specialPoolCheckBox.isSelected() && specialPoolCheckBox.isEnabled());
	}

	/**
	 * Sets the list of special pools to display.
	 */
	public void setItems(List<String> pools)
	{
		Object selectedItem = poolComboBox.getSelectedItem();
		// Identity check against the shared constant, which is the placeholder instance added in
		// resetItems.
		String selectedPool = selectedItem == CHOOSE_ONE ? null : (String) selectedItem;
		resetItems();

		// With null, only the placeholder stays and the earlier pool selection is lost.
		if (pools == null)
			return;

		for (Iterator<String> i = pools.iterator(); i.hasNext();)
		{
			String pool = i.next();
			poolComboBox.addItem(pool);

			// Re-selects the earlier pool only if it is still in the new list.
			if (pool.equals(selectedPool))
				poolComboBox.setSelectedItem(pool);
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		specialPoolCheckBox.setEnabled(enabled);
		updateEnabled();
	}

	public void setSpecialPoolSelected(boolean selected)
	{
		specialPoolCheckBox.setSelected(selected);
		updateEnabled();
	}

	public boolean isSpecialPoolSelected()
	{
		return specialPoolCheckBox.isSelected();
	}

	/**
	 * Resets the list of items that are being displayed.
	 */
	public void resetItems()
	{
		poolComboBox.removeAllItems();
		// The literal equals CHOOSE_ONE, and Java interns the two, so the identity checks against
		// CHOOSE_ONE match this item.
		poolComboBox.addItem("[Choose one]");
	}

	/**
	 * Returns the currently selected combo box item
	 * or null if no item is selected.
	 */
	public String getSelectedItem()
	{
		if (poolComboBox.getSelectedIndex() == 0)
		{
			return null;
		}
		else
		{
			return (String) poolComboBox.getSelectedItem();
		}
	}

	/**
	 * Sets the active combo box item.
	 */
	public void setSelectedItem(String item)
	{
		poolComboBox.setSelectedItem(item);
	}

	/**
	 * Returns true if the given object is the checkbox.
	 */
	public boolean isSpecialPoolCheckBox(Object object)
	{
		return object == specialPoolCheckBox;
	}

	/**
	 * Adds an action listener to the checkbox.
	 */
	public void addCheckBoxListener(ActionListener listener)
	{
		specialPoolCheckBox.addActionListener(listener);
	}

	/**
	 * Returns true if the checkbox is not selected or a pool
	 * has been chosen in the combo box.
	 */
	public boolean isSelectionValid()
	{
		// A checked box with only the placeholder selected is invalid.
		return !specialPoolCheckBox.isSelected() || poolComboBox.getSelectedItem() != CHOOSE_ONE;
	}

	/**
	 * Returns the combo box.
	 */
	public JComboBox getComboBox()
	{
		return poolComboBox;
	}
}
