/*
 * Holds a labelled combo of ScopeType values for the XHR view; a user selection asks the view for
 * new data, while reset() selects RECORDED with the updating flag raised so that programmatic
 * change sends no request.
 */
package com.zendeno.frontend.j.b.xhr;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.SwingLafUtils;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScopeSelector extends JPanel {
	private EnumComboBox<ScopeType> scopeCombo;
	private boolean updating;

	public ScopeSelector(JavaScriptXhrView view) {
		setLayout(new MigLayout(SwingLafUtils.getNarrowInsets(SwingLafUtils.Edge.TOP), "[][grow]", "[]"));

		scopeCombo = new EnumComboBox<ScopeType>(ScopeType.values());
		scopeCombo.addActionListener(event -> {
			if (updating)
				return;
			view.requestRefresh();
		});

		add(new JLabel("Scope: "));
		add(scopeCombo, "growx");

		reset();
	}

	public ScopeType getScopeType() {
		return scopeCombo.getSelected();
	}

	public void reset() {
		updating = true;
		scopeCombo.setSelected(ScopeType.RECORDED);
		updating = false;
	}
}
