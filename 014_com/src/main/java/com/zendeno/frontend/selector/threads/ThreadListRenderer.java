/*
 * Renders thread chooser rows as a label plus an icon. The icon is the current-thread mark, a
 * colored state swatch, or a thread, dead-thread or group image. Rows after the first are drawn
 * through IndentIcon, which paints tree connector lines ahead of the chosen icon. Its layout comes
 * from the lastInGroup and selected flags that ThreadChooserModel.getElementAt sets for the row it
 * last returned. The static getLabel and getIcon give the same label and icon choice outside a
 * list.
 */
package com.zendeno.frontend.selector.threads;

import com.welneria.framework.gui.BasicListCellRenderer;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.model.ThreadState;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;

public class ThreadListRenderer extends BasicListCellRenderer {
	public static final Icon groupIcon = FrontendUtil.loadImage("selector_group_16.png");
	public static final ImageIcon threadIcon = FrontendUtil.loadImage("selector_thread_16.png");
	private static final Icon deadThreadIcon = FrontendUtil.loadImage("selector_thread_dead_16.png");
	private static final int ICON_WIDTH = 16;
	private static final int THREAD_ICON_X = 12;
	private static final int LINE_X = 3;
	private static final int INDENT_X = 7;
	public static final String ALL_GROUPS_LABEL = "All thread groups";
	private static final Icon markedIcon = FrontendUtil.loadImage("thread_marked.png");
	private IndentIcon indentIcon;
	private Icon currentIcon;

	public static String getLabel(Object value) {
		return buildLabel(value, true);
	}

	/**
	 * withGroup appends the group in brackets, e.g. "worker [main]"; a value of any other type
	 * gets a single space.
	 */
	private static String buildLabel(Object value, boolean withGroup) {
		if (value == ThreadGroup.ALL_GROUPS) return ALL_GROUPS_LABEL;
		if (value instanceof ThreadGroup) return ((ThreadGroup) value).getName();
		if (value instanceof ThreadInfo2) {
			ThreadInfo2 info = (ThreadInfo2) value;
			if (withGroup) {
				return info.getThreadName() + " [" + info.getGroupName() + "]";
			} else {
				return info.getThreadName();
			}
		}
		return " ";
	}

	public static Icon getIcon(Object value) {
		return getIcon(value, true);
	}

	/**
	 * A thread with a positive end time counts as dead. Any non-thread value, the all-groups
	 * marker included, gets the group icon.
	 */
	public static Icon getIcon(Object value, boolean showDead) {
		if (value instanceof ThreadInfo2) {
			return (showDead && ((ThreadInfo2) value).getThreadEndTime() > 0) ? deadThreadIcon : threadIcon;
		}
		return groupIcon;
	}

	/**
	 * Row flags written by the model as each row is fetched. lastInGroup marks rows in the last
	 * group, and selected marks a thread that is the last of its group.
	 */
	private boolean lastInGroup = false;
	private boolean selected = false;
	private boolean child = false;
	private ThreadChooserModel model;
	private ThreadStateIcon stateIcon;

	public ThreadListRenderer(ThreadChooserModel model) {
		this.model = model;
		indentIcon = new IndentIcon();
		stateIcon = new ThreadStateIcon(null, Color.BLACK);
	}

	public void setLastInGroup(boolean lastInGroup) {
		this.lastInGroup = lastInGroup;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (list != null) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		child = !(value instanceof ThreadGroup);
		// Only index -1, the closed combo's display, shows the group next to a thread name; list
		// rows already sit under their group.
		String label = buildLabel(value, index == -1);
		if (value instanceof ThreadInfo2 && model.getCurrentThread() == value) {
			currentIcon = markedIcon;
		} else {
			ThreadState state = value instanceof ThreadInfo2 ? model.getThreadState((ThreadInfo2) value) : null;
			if (state != null) {
				stateIcon.applyState(state);
				currentIcon = stateIcon;
			} else {
				// The model's allowAll setting decides whether dead threads get their own icon.
				currentIcon = getIcon(value, model.getAllowAll());
			}
		}
		// the combo box editor (index -1) and the first row show the plain icon, list rows get tree lines
		if (index <= 0) {
			setIcon(currentIcon);
		} else {
			setIcon(indentIcon);
		}
		setText(label);
		return this;
	}

	// Draws the tree connector lines in front of the actual icon.
	private class IndentIcon implements Icon {
		public int getIconWidth() {
			// 28 pixels of connector space, plus 16 more for non-group rows, which are indented
			// one level.
			return 28 + (child ? ICON_WIDTH : 0);
		}

		public int getIconHeight() {
			return getHeight();
		}

		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			Color color = graphics.getColor();
			graphics.setColor(Color.DARK_GRAY);
			// Centres the icon vertically; a 20-pixel row with a 16-pixel icon gives 2.
			int iconY = (int) Math.floor(0.5 * (getIconHeight() - currentIcon.getIconHeight()));
			if (child) {
				paintChild(component, graphics, x, y, iconY);
			} else {
				paintRoot(component, graphics, x, y, iconY);
			}
			graphics.setColor(color);
		}

		private void paintChild(Component component, Graphics graphics, int x, int y, int iconY) {
			// The outer trunk at x+3 continues through the rows of every group but the last.
			if (!lastInGroup) {
				graphics.drawLine(x + LINE_X, y, x + LINE_X, y + getIconHeight() - 1);
			}
			// The branch at x+19 reaches 9 pixels to the right and stops at mid-height on a
			// group's last thread.
			drawArrow(graphics, x, y, 19, 9, selected);
			currentIcon.paintIcon(component, graphics, 28, iconY);
		}

		private void paintRoot(Component component, Graphics graphics, int x, int y, int iconY) {
			// Group rows branch from the trunk itself, which ends at mid-height on the last group.
			drawArrow(graphics, x, y, LINE_X, 9, lastInGroup);
			currentIcon.paintIcon(component, graphics, THREAD_ICON_X, iconY);
		}

		// vertical line ending at the middle if it is the last entry, then a horizontal line to the icon
		private void drawArrow(Graphics graphics, int x, int y, int xGap, int arrowLength, boolean selected) {
			x += xGap;
			int iconHeight = getIconHeight();
			// For a 20-pixel row the horizontal branch sits 10 pixels below y.
			int middle = y + (int) Math.floor(0.5 * iconHeight);
			graphics.drawLine(x, y, x, selected ? middle : y + iconHeight - 1);
			graphics.drawLine(x, middle, x + arrowLength, middle);
		}
	}
}
