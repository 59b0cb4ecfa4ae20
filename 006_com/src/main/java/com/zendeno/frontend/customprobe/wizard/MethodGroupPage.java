/*
 * Base for pages that edit one method group at a time, chosen in a combo box whose model comes
 * from the probe editor. switchGroup saves the group shown before through onPrepare and then loads
 * the newly selected one, so subclasses only supply loadGroup and saveGroup. selectedGroup records
 * which group the page's fields currently hold.
 */
package com.zendeno.frontend.customprobe.wizard;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.probe.MethodGroup;
import com.zendeno.frontend.probes.CustomProbeEditor;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

public abstract class MethodGroupPage extends WizardPage {
	private JComboBox methodGroupSelector;

	/**
	 * Group whose data is in the page's fields; null until one is loaded, so onPrepare saves
	 * nothing before the first load.
	 */
	private MethodGroup selectedGroup;

	protected MethodGroupPage(CustomProbeEditor editor, String pageId) {
		super(editor, pageId);
	}

	protected abstract void loadGroup(MethodGroup group);

	protected abstract void saveGroup(MethodGroup group);

	public JComboBox getMethodGroupSelector() {
		return methodGroupSelector;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == methodGroupSelector) {
			switchGroup();
		} else {
			super.actionPerformed(e);
		}
	}

	@Override
	public void onInit() {
		super.onInit();
		// Cleared first so switchGroup does not save the fields' old contents into a group when
		// the page is initialised again.
		selectedGroup = null;
		if (getProbeDefinition() != null) {
			switchGroup();
		}
	}

	@Override
	protected void onPrepare() {
		super.onPrepare();
		if (selectedGroup != null) {
			saveGroup(selectedGroup);
		}
	}

	private MethodGroup getSelectedGroup() {
		return (MethodGroup) methodGroupSelector.getSelectedItem();
	}

	protected void switchGroup() {
		if (selectedGroup != null) {
			// Goes through onPrepare rather than saveGroup, so subclass prepare steps also run
			// before the switch.
			onPrepare();
		}
		selectedGroup = getSelectedGroup();
		if (selectedGroup != null) {
			loadGroup(selectedGroup);
		}
	}

	@Override
	protected void initialize() {
		super.initialize();
		methodGroupSelector = SwingUtils.setMacPopDown(new JComboBox(getProbeEditor().initModel()));
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		methodGroupSelector.addActionListener(this);
	}
}
