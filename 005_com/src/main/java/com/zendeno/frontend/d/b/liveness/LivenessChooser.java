/*
 * Combo box listing every LivenessMode value. Its fixed component name lets it be looked up by
 * LIVENESS_CHOOSER. addTo places it in a panel with the growx constraint next to a help label
 * built from a message and the MEMORY_PROPERTY key.
 */
package com.zendeno.frontend.d.b.liveness;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.HelpLabel;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class LivenessChooser extends JComboBox<LivenessMode> {
	
	public static final String LIVENESS_CHOOSER = "livenessChooser";
	private static final String MEMORY_PROPERTY = "zendeno.memory";
	
	public LivenessChooser() {
		super(LivenessMode.values());
		setName(LIVENESS_CHOOSER);
	}
	
	public LivenessMode getSelected() {
		// Null when nothing is selected.
		return (LivenessMode) getSelectedItem();
	}

	public void setSelected(LivenessMode mode) {
		setSelectedItem(mode);
	}
	
	public void addTo(JPanel panel) {
		ComponentFactory.addWithHelp(this, "growx", panel, 
				HelpLabel.create(FrontendMessages.getMessage("liveness.modes.more"), MEMORY_PROPERTY));
	}

}
