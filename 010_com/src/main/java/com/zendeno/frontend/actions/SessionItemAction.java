/*
 * Toolbar action for one saved session. Invoking it hands the session to the frame's session
 * starter. Its icon is a small bar whose filled width follows that session's heap usage
 * percentage, recomputed on every paint.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.settings.model.SessionItem;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.config.HeapUsage;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

@SuppressWarnings("serial")
public class SessionItemAction extends ToolbarAction {
	private SessionItem session;
	private Frontend frame;

	public SessionItemAction(SessionItem session, Frontend frame) {
		this.session = session;
		setActionName(session.getName());
		putValue(SMALL_ICON, new ProgressIcon());
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		frame.getSessionStarter().start(session);
	}

	@Override
	public String toString() {
		// Returns the session name that the constructor stored as NAME, so string conversion
		// yields the session's display name.
		return (String) getValue(NAME);
	}

	private class ProgressIcon implements Icon {
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The fill scales the 23 inner pixels by the percentage: at 40 percent, 23 * 0.01 * 40
			// = 9.2, which truncates to 9 pixels.
			int width = (int) ((getIconWidth() - 2) * 0.01 * HeapUsage.forSession(session).getPercentage());
			g2.setColor(GuiUtils.getUiColor("ProgressBar.foreground"));
			g2.fillRect(x + 1, y, width, getIconHeight());
			g2.setColor(GuiUtils.getUiColor("Label.foreground"));
			// The outline is drawn after the fill so the border stays visible on top of the bar.
			g2.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
		}

		@Override
		public int getIconWidth() {
			return 25;
		}

		@Override
		public int getIconHeight() {
			return 12;
		}
	}
}
