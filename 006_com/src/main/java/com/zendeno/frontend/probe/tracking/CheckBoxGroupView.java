/*
 * Edits a FlagSetConfig action with one check box for each DataCategory constant. initComponents
 * fills an EnumMap from category to box. createContent lays the boxes out. loadFromModel copies
 * each category's enabled flag into its box, and applyChanges writes the box states back before
 * calling the superclass. Clicks on any box reach onCheckChanged, and decorateOptionsPanel lets
 * subclasses add controls to a row. Both are empty hooks here. initComponents must run before the
 * other methods, because they all iterate the map it fills.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.action.DataCategory;
import com.zendeno.action.FlagSetConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CheckBoxGroupView extends ActionPanel implements ActionListener {
	/**
	 * EnumMap iterates in enum declaration order, so layout, loading and saving all visit
	 * categories in DataCategory.values() order.
	 */
	private EnumMap checkBoxes;

	public CheckBoxGroupView(ActionEditor editor) {
		super(editor);
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// Events from any source other than this group's boxes are ignored; containsValue compares
		// the source against every box in the map.
		if (checkBoxes.containsValue(src)) {
			onCheckChanged();
		}
	}

	public void applyChanges() {
		FlagSetConfig flagSettings = getFlagSettings();
		for (java.util.Iterator iterator = checkBoxes.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<DataCategory, JCheckBox> entry = (java.util.Map.Entry)iterator.next();
			// Every category in the map is written, so each flag ends up matching its box even if
			// that flag was never touched.
			flagSettings.setEnabled(entry.getKey(), entry.getValue().isSelected());
		}
		super.applyChanges();
	}

	@Override
	protected void loadFromModel() {
		super.loadFromModel();

		FlagSetConfig flagSettings = getFlagSettings();
		for (java.util.Iterator iterator = checkBoxes.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<DataCategory, JCheckBox> entry = (java.util.Map.Entry)iterator.next();
			entry.getValue().setSelected(flagSettings.isEnabled(entry.getKey()));
		}
		// Called once after all boxes are set, because setSelected does not fire ActionEvents and
		// the hook would otherwise miss the loaded state.
		onCheckChanged();
	}

	private FlagSetConfig getFlagSettings() {
		return (FlagSetConfig)getAction();
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		checkBoxes = new EnumMap<DataCategory, JCheckBox>(DataCategory.class);
		DataCategory[] values = DataCategory.values();
		for (int i = 0; i < values.length; i++) {
			DataCategory category = values[i];
			JCheckBox button = new JCheckBox(category.toString());
			addComponent(button);
			button.addActionListener(this);
			// Every constant gets a box, so get in isChecked returns a box for any category once
			// this loop has run.
			checkBoxes.put(category, button);
		}
	}

	@Override
	protected JComponent createContent() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap, gapy 0", "[][]", ""));
		addComponent(panel);

		for (java.util.Iterator iterator = checkBoxes.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<DataCategory, JCheckBox> entry = (java.util.Map.Entry)iterator.next();
			// "newline" starts each box on a fresh row of the two-column grid, leaving the second
			// column of that row for whatever decorateOptionsPanel adds.
			panel.add(entry.getValue(), "newline");
			decorateOptionsPanel(panel, entry.getKey());
		}

		return panel;
	}

	protected void decorateOptionsPanel(JPanel panel, DataCategory category) {
	}

	protected void onCheckChanged() {
	}

	protected boolean isChecked(DataCategory category) {
		return ((JCheckBox)checkBoxes.get(category)).isSelected();
	}
}
