/*
 * Base for the panel on the empty card. Subclasses enable or disable calculation, and createButton
 * builds a button from a ButtonSpec, applies the shared configuration, then forces the button to
 * be focusable.
 */
package com.zendeno.frontend.statistics;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.views.ProbeData;
import com.zendeno.frontend.stacktrace.ViewPanel;

import javax.swing.JButton;

public abstract class ToolbarPanel<F extends ProbeData> extends StatisticsPanel<F> {

	protected ToolbarPanel(ViewPanel<F> viewPanel) {
		super(viewPanel);
	}

	public abstract void setCalculateEnabled(boolean enabled);

	protected JButton createButton(ButtonSpec control, boolean flat) {
		JButton btn = control.createButton(flat, true);
		ButtonFactory.configureButton(btn, true);
		btn.setFocusable(true);
		return btn;
	}
}
