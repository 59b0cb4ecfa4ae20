/*
 * Binds a ProbeTypeComboBox to the name of a NamedAction. Loading maps the stored probe class name
 * to a ProbeType, and applying writes the selected type's probe class name back. Subclasses can
 * override getProbeSettings to supply a narrower action type.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.session.ProbeType;
import com.zendeno.action.NamedAction;
import com.zendeno.frontend.window.components.combo.ProbeTypeComboBox;

public abstract class ProbeViewBase extends ActionPanel {
	private ProbeTypeComboBox model;

	public ProbeViewBase(ActionEditor e) {
		super(e);
	}

	protected ProbeTypeComboBox getModel() {
		return model;
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		model = new ProbeTypeComboBox();
	}

	@Override
	public void applyChanges() {
		// Stores the class name, not the enum, so the loading step must map it back through
		// ProbeType.fromProbeClassName.
		getProbeSettings().setName(model.getSelectedEnum().getProbeClassName());
		super.applyChanges();
	}

	@Override
	protected void loadFromModel() {
		super.loadFromModel();

		// A name that maps to no ProbeType gives null, and the box then falls back to its first
		// entry.
		ProbeType probeType = ProbeType.fromProbeClassName(getProbeSettings().getName());
		if (probeType != null) {
			model.setSelectedItem(probeType);
		}
		else {
			model.setSelectedIndex(0);
		}
	}

	protected NamedAction getProbeSettings() {
		return (NamedAction)getAction();
	}
}
