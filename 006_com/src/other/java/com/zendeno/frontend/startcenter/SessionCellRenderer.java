/*
 * List renderer for SessionConfig2 values that shows the session name, or "session deleted" for
 * null, together with the cached icon for the session type. The component is opaque only for
 * selected rows and returns itself for every cell.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer2;
import com.zendeno.session.SessionConfig2;

import java.awt.Component;

import javax.swing.JList;

public class SessionCellRenderer extends SearchCellRenderer2 {

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
																								boolean cellHasFocus) {
		setOpaque(isSelected);
		SessionConfig2 session = (SessionConfig2) value;
		super.getListCellRendererComponent(list, value == null ? "session deleted" : session.getName(), index, isSelected,
			cellHasFocus);
		if (session != null) {
			setIcon(SessionIcons.getSessionIcon(session.getSessionType()));
		}
		return this;
	}
}
