/*
 * Static helpers for JTable: key bindings for Home/End and Tab focus traversal, renderer colouring
 * chosen from table UI colours by selection and focus state, and reusable cell renderers. Three
 * client properties carry state: overrideFocus on a table forces the focus state,
 * overriddenForeground on a renderer replaces the computed text colour, and repaintOnFocus marks
 * tables that already have a repainting focus listener. LabelCellRenderer clears its foreground
 * override on every render and can paint a trailing icon at its right edge. ColorCellRenderer and
 * IconCellRenderer build on it.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public class TableUtils {

	private static final String transferFocusKey = "transferFocus";
	private static final String transferFocusBackwardKey = "transferFocusBackward";
	private static final Object overriddenForegroundKey = "overriddenForeground";
	/**
	 * A Boolean stored under this key on a table replaces the hasFocus/isEditing test in
	 * updateRendererColors.
	 */
	public static final String overrideFocusKey = "overrideFocus";
	private static final Object repaintOnFocusKey = "repaintOnFocus";

	/**
	 * Relies on the look and feel's table action map having actions under these names.
	 */
	public static void installHomeEndKeys(final JTable table) {
		InputMap in = table.getInputMap();
		in.put(KeyStroke.getKeyStroke("HOME"), "selectFirstRow");
		in.put(KeyStroke.getKeyStroke("END"), "selectLastRow");
	}

	public static void updateRendererColors(Component c, JTable table, boolean isSelected) {
		Boolean overrideFocus = (Boolean)table.getClientProperty(overrideFocusKey);
		// Example: with no override, a table that is editing counts as focused even though its
		// editor, not the table, may hold focus. An explicit FALSE override makes selected rows
		// use the inactive colours.
		boolean focused = overrideFocus != null ? overrideFocus : table.hasFocus() || table.isEditing();
		c.setBackground(SwingUtils.getOpaqueUiColor(getSelectionBackgroundKey(isSelected, focused)));
		c.setForeground(getCellForeground(c, isSelected, focused));
		// Called on every render, but installRepaintOnFocus adds its listener only once per table.
		installRepaintOnFocus(table);
	}

	/**
	 * A foreground override on the renderer wins over the UI colour.
	 */
	private static Color getCellForeground(Component c, boolean isSelected, boolean focused) {
		if (c instanceof JComponent) {
			Color overriddenForeground = (Color)((JComponent)c).getClientProperty(overriddenForegroundKey);
			if (overriddenForeground != null) {
				return overriddenForeground;
			}
		}
		return SwingUtils.getOpaqueUiColor(getSelectionForegroundKey(isSelected, focused));
	}

	/**
	 * Selected and focused uses the selection background, selected but unfocused uses the inactive
	 * selection background, and unselected uses the plain table background.
	 */
	private static String getSelectionBackgroundKey(boolean isSelected, boolean focused) {
		return isSelected
				? (focused ? "Table.selectionBackground" : "Table.selectionInactiveBackground")
				: "Table.background";
	}

	private static String getSelectionForegroundKey(boolean isSelected, boolean focused) {
		return isSelected
				? (focused ? "Table.selectionForeground" : "Table.selectionInactiveForeground")
				: "Table.foreground";
	}

	/**
	 * Repaints the currently selected rows of the table.
	 *
	 * @param table
	 *            table to be repainted
	 */
	public static void repaintSelectedRows(final JTable table) {

		// The union of every column's cell rectangle gives one rectangle covering the whole row.
		// region stays null only when the table has no columns.
		for (int row : table.getSelectedRows()) {
			Rectangle region = null;
			for (int col = 0; col < table.getColumnCount(); col++) {
				Rectangle rect = table.getCellRect(row, col, true);
				if (region == null) {
					region = rect;
				} else {
					region = rect.union(region);
				}
			}

			if (region != null) {
				table.repaint(region);
			}
		}
	}

	/**
	 * Constructor taken private as no instances allowed for this class.
	 */
	private TableUtils() {
	}

	/**
	 * Binding Tab and Shift+Tab to these actions moves focus out of the table to the next or
	 * previous component, instead of moving between cells.
	 */
	public static void installFocusTransfer(final JTable table) {
		InputMap inputMap = table.getInputMap();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), transferFocusKey);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), transferFocusBackwardKey);

		ActionMap actionMap = table.getActionMap();
		actionMap.put(transferFocusKey, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				table.transferFocus();
			}
		});
		actionMap.put(transferFocusBackwardKey, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				table.transferFocusBackward();
			}
		});
	}

	/**
	 * Adds Shift+Home and Shift+End, which extend the selection to the first or last row, on top
	 * of the plain Home/End and Tab bindings.
	 */
	public static void installNavigationKeys(final JTable table) {
		installFocusTransfer(table);

		InputMap inputMap = table.getInputMap();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "selectFirstRow");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "selectLastRow");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_DOWN_MASK), "selectFirstRowExtendSelection");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK), "selectLastRowExtendSelection");
	}

	public static class LabelCellRenderer extends SearchCellRenderer {

		private boolean ignoreSelection, ignoreFocus, styledText;
		private Icon icon;
		private String text;

		/**
		 * When ignoreSelection or ignoreFocus is set, getTableCellRendererComponent passes false
		 * for that flag, so cells always draw as unselected or unfocused.
		 */
		public LabelCellRenderer(int alignment, boolean ignoreSelection, boolean ignoreFocus) {
			super();
			this.ignoreSelection = ignoreSelection;
			this.ignoreFocus = ignoreFocus;
			setHorizontalAlignment(alignment);
		}

		/**
		 * Returns the last value's text before newlines were replaced.
		 */
		public String getText3() {
			return text;
		}

		/**
		 * Renders the value as styled markup text as specified in
		 * StyledLabelBuilder.
		 */
		public void setStyledText(boolean styledText) {
			this.styledText = styledText;
		}

		@Override
		protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
			// A null value renders as an empty string.
			text = value != null ? value.toString() : "";
			String s = text;
			// Example: "a\nb" is shown as "a b", while text keeps the original string.
			if (s.indexOf('\n') > -1) {
				s = s.replace('\n', ' ');
			}
			if (styledText) {
				// The renderer is reused for each cell, so ranges left from the previous cell are
				// cleared before the new markup is applied.
				clearStyleRanges();
				StyledLabelBuilder.setStyledText(this, s);
			} else {
				super.customizeStyledLabel(table, s, selected, hasFocus, row, column);
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
			// Clearing the override on each call keeps a colour set for one cell from carrying
			// over to the next. Subclasses set it after calling super.
			putClientProperty(overriddenForegroundKey, null);
			return super.getTableCellRendererComponent(table, convertValue(value), ignoreSelection ? false : selected, ignoreFocus ? false : focused, row, column);
		}

		protected void setOverriddenForeground(Color color) {
			putClientProperty(overriddenForegroundKey, color);
		}

		protected Object convertValue(Object value) {
			return value;
		}

		/**
		 * Reserves room on the right by adding an empty inset of icon width plus 10 to the
		 * existing border. Example: a 16-pixel icon gives a 26-pixel inset.
		 */
		protected void setIcon2(Icon icon) {
			this.icon = icon;
			if (icon != null) {
				setBorder(BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, getIconSpace() + 5)));
			}
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (icon != null) {
				// Example: for a 100-pixel-wide cell and a 16-pixel icon, the icon starts at x 79
				// and ends 5 pixels before the right edge. It is centred vertically.
				int x = getWidth() - getIconSpace();
				int y = (getHeight() - icon.getIconHeight()) / 2;
				icon.paintIcon(this, g, x, y);
			}
		}

		private int getIconSpace() {
			return icon != null ? icon.getIconWidth() + 5 : 0;
		}
	}

	public static abstract class ColorCellRenderer extends LabelCellRenderer {

		/**
		 * One swatch with a label-foreground border is shared by every cell and reconfigured on
		 * each render.
		 */
		private ColorSwatchIcon swatch = new ColorSwatchIcon(null, ColorSwatchIcon.labelForeground);

		public ColorCellRenderer() {
			super(LabelCellRenderer.LEFT, false, true);
			setIconTextGap(8);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
			super.getTableCellRendererComponent(table, value, selected, focused, row, column);
			Color color;
			String text;
			boolean isHatched;
			// A null value shows a control-background swatch labelled "Unknown", unless
			// isBlankForNull returns true, in which case the cell is left empty.
			if (value == null) {
				color = SwingUtils.getControlBackgroundColor();
				text = "Unknown";
				isHatched = false;
			} else {
				color = getCellColor(value);
				text = getCellText(value);
				isHatched = isHatched(value);
			}
			if (value == null && isBlankForNull()) {
				setText("");
				setIcon(null);
			} else {
				setText(text);
				swatch.setColor(color);
				swatch.setHatched(isHatched);
				setIcon(swatch);
			}
			return this;
		}

		/**
		 * Whether a null value is shown as an empty cell without a swatch.
		 */
		protected boolean isBlankForNull() {
			return false;
		}

		protected String getCellText(Object value) {
			return value.toString();
		}

		protected boolean isHatched(Object value) {
			return false;
		}

		protected abstract Color getCellColor(Object value);
	}

	/**
	 * Shows the cell value as an icon with no text; a non-null value must be an Icon, because it
	 * is cast.
	 */
	public static class IconCellRenderer extends LabelCellRenderer {

		public IconCellRenderer() {
			super(LabelCellRenderer.LEFT, false, true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
			super.getTableCellRendererComponent(table, value, selected, focused, row, column);
			setText(null);
			if (value != null) {
				setIcon((Icon)value);
			}
			return this;
		}
	}

	/**
	 * Adds, once per table, a focus listener that repaints the table when it gains or loses focus.
	 */
	private static void installRepaintOnFocus(final JTable table) {
		// The client property marks the table, so repeated calls add only one focus listener.
		if (table.getClientProperty(repaintOnFocusKey) != null) {
			return;
		}
		table.putClientProperty(repaintOnFocusKey, Boolean.TRUE);
		table.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				table.repaint();
			}

			@Override
			public void focusLost(FocusEvent e) {
				table.repaint();
			}
		});
	}
}
