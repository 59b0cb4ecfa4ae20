/*
 * Static helpers for tables: key bindings that move Tab focus out of the table and map Home and
 * End to first-row and last-row actions, dark-mode cell coloring, and repainting of selected rows.
 * TextCellRenderer shows a value's text on one line, optionally with markup, with optional forced
 * unselected or unfocused looks and a trailing icon. ColoredCellRenderer adds a color badge beside
 * the text, and IconCellRenderer shows an icon with no text.
 */
package com.welneria.framework.gui;

import com.intellij.util.ui.UIUtil;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;

/**
 * Helper utilities and common configuration for tables.
 */
public class TableUtils {

    private static final String TRANSFER_FOCUS = "transferFocus"; //NON-NLS
    private static final String TRANSFER_FOCUS_BACKWARD = "transferFocusBackward"; //NON-NLS

    /**
     * HOME and END keys will select the first and last row.
     */
    public static void installHomeEndKeys(JTable table) {
        // The action names are those the table's UI delegate registers in its action map. Only the
        // plain keys are bound here, whereas installNavigationKeys also binds the Shift variants.
        InputMap im = table.getInputMap();
        im.put(KeyStroke.getKeyStroke("HOME"), "selectFirstRow"); //NON-NLS
        im.put(KeyStroke.getKeyStroke("END"), "selectLastRow"); //NON-NLS
    }

    /**
     * In dark UI mode, installs the dark table colors on the renderer component.
     */
    public static void configureCellColors(Component comp, JTable table, boolean isSelected) {
        if (!GuiUtils.isDarkLookAndFeel()) {
            return;
        }
        // For the color choice, focus on the table counts the same as an active edit.
        boolean isEditing = table.hasFocus() || table.isEditing();
        comp.setBackground(UIUtil.getTableBackground(isSelected, isEditing));
        // The foreground is replaced when the cell is selected or still has the look-and-feel
        // default (a UIResource), so a color a renderer set on an unselected cell is kept.
        if (isSelected || comp.getForeground() instanceof UIResource) {
            comp.setForeground(UIUtil.getTableForeground(isSelected, isEditing));
        }
        GuiUtils.installFocusRepaint(table);
    }

    public static void repaintSelectedRows(JTable table) {
        // For each selected row, the cell rectangles of all columns are merged into one strip and
        // repainted. For example, cells spanning x 0–50 and 50–120 give one rectangle from 0 to
        // 120. With zero columns, bounds stays null and nothing is repainted.
        for (int row : table.getSelectedRows()) {
            Rectangle bounds = null;
            for (int col = 0; col < table.getColumnCount(); col++) {
                Rectangle r = table.getCellRect(row, col, true);
                if (bounds == null) {
                    bounds = r;
                }
                else {
                    bounds = r.union(bounds);
                }
            }
            if (bounds != null) {
                table.repaint(bounds);
            }
        }
    }

    public static void installTabFocusKeys(JTable table) {
        // Table's natural behavior when user tabs is to move within the
        // table from cell to cell.
        InputMap im = table.getInputMap();
        // Both keys now reach the focus-transfer actions registered below instead of the table's
        // cell navigation.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), TRANSFER_FOCUS);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), TRANSFER_FOCUS_BACKWARD);

        ActionMap am = table.getActionMap();
        am.put(TRANSFER_FOCUS, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                table.transferFocus();
            }
        });

        am.put(TRANSFER_FOCUS_BACKWARD, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                table.transferFocusBackward();
            }
        });
    }

    public static void installNavigationKeys(JTable table) {
        installTabFocusKeys(table);

        InputMap im = table.getInputMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "selectFirstRow"); //NON-NLS
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "selectLastRow"); //NON-NLS
        // Shift with Home or End extends the selection to the first or last row.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME,  InputEvent.SHIFT_MASK), "selectFirstRowExtendSelection"); //NON-NLS
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END,  InputEvent.SHIFT_MASK), "selectLastRowExtendSelection"); //NON-NLS
    }

    private TableUtils() {
    }

    public static class TextCellRenderer extends com.welneria.framework.gui.components.StyledCellRenderer {

        /**
         * When true, cells always render as unselected, whatever the table reports.
         */
        private boolean forceUnselected;
        /**
         * When true, cells always render without focus.
         */
        private boolean forceUnfocused;
        private boolean styled;

        private Icon icon;
        /**
         * Unmodified text of the value from the last customizeStyledLabel call, returned by
         * getFullText.
         */
        private String text;

        public TextCellRenderer(int align, boolean forceUnselected, boolean forceUnfocused) {
            this.forceUnselected = forceUnselected;
            this.forceUnfocused = forceUnfocused;
            setHorizontalAlignment(align);
        }

        public String getFullText() {
            return text;
        }

        public void setStyled(boolean styled) {
            this.styled = styled;
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // A null value shows as empty. Newlines become spaces for the one-line label: "a\nb"
            // displays as "a b" while getFullText still returns "a\nb".
            text = (value != null) ? value.toString() : ""; //NON-NLS
            String s = text;
            if (s.indexOf('\n') > -1) {
                s = s.replace('\n', ' ');
            }
            if (styled) {
                // The renderer is reused across cells, so earlier style ranges are cleared before
                // the markup in s is applied.
                clearStyleRanges();
                StyledLabelBuilder.setStyledText(this, s);
            }
            else {
                super.customizeStyledLabel(table, s, isSelected, hasFocus, row, column);
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // convertValue runs first, so a subclass's conversion applies before any superclass
            // rendering.
            value = convertValue(value);
            isSelected = forceUnselected ? false : isSelected;
            hasFocus = forceUnfocused ? false : hasFocus;
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

        /**
         * Subclasses can override this to modify the value before it is passed to superclasses.
         */
        protected Object convertValue(Object value) {
            return value;
        }

        protected void setTrailingIcon(Icon icon) {
            this.icon = icon;
            if (icon != null) {
                // A non-null icon wraps the current border with right padding of icon width plus
                // 10. For example, a 16 px icon gives an icon space of 21 and an empty right
                // border of 26. A null icon leaves the border unchanged.
                int w = getIconSpace() + 5;
                setBorder(BorderFactory.createCompoundBorder(getBorder(),
                                                             BorderFactory.createEmptyBorder(0, 0, 0, w)));
            }
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            if (icon != null) {
                // The icon is painted after the text, with its left edge icon width plus 5 from
                // the right edge, so 5 px remain after it. It is centered vertically: a height of
                // 20 with a 16 px icon gives y 2.
                int x = getWidth() - getIconSpace();
                int y = (getHeight() - icon.getIconHeight()) / 2;
                icon.paintIcon(this, g, x, y);
            }
        }

        private int getIconSpace() {
            return (icon != null) ? icon.getIconWidth() + 5 : 0;
        }
    }

    public static abstract class ColoredCellRenderer extends TextCellRenderer {

        /**
         * One badge instance serves every cell, so its color and emphasis are set again on each
         * render call.
         */
        private ColorIcon badge = new ColorIcon(null, ColorIcon.DEFAULT_STYLE);

        public ColoredCellRenderer()
        {
            // Selection is drawn, but focus is always rendered off.
            super(SwingConstants.LEFT, false, true);
            setIconTextGap(8);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Color color;
            String text;
            boolean emphasize;
            // A null value gets the panel background, the text "Unknown" and no emphasis. When
            // isEmptyWhenNull returns true, it becomes an empty cell with no icon instead.
            if (value == null) {
                color = GuiUtils.getPanelBackground();
                text = "Unknown"; //NON-NLS
                emphasize = false;
            }
            else
            {
                color = getColor(value);
                text = getDisplayText(value);
                emphasize = isEmphasized(value);
            }

            if (value == null && isEmptyWhenNull()) {
                setText("");
                setIcon(null);
            }
            else {
                setText(text);
                badge.setColor(color);
                badge.setEmphasized(emphasize);
                setIcon(badge);
            }

            return this;
        }

        protected boolean isEmptyWhenNull() {
            return false;
        }

        protected String getDisplayText(Object value) {
            return value.toString();
        }

        /**
         * Called only for non-null values.
         */
        protected abstract Color getColor(Object value);

        protected boolean isEmphasized(Object value) {
            return false;
        }
    }

    public static class IconCellRenderer extends TextCellRenderer {

        public IconCellRenderer() {
            super(SwingConstants.LEFT, false, true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object iconObject, boolean isSelected, boolean hasFocus, int row, int column) {
            // Values in this column must be an Icon or null, since the cast fails for anything
            // else. The text is cleared so only the icon shows.
            super.getTableCellRendererComponent(table, iconObject, isSelected, hasFocus, row, column);
            setText(null);
            if (iconObject != null) {
                setIcon((Icon)iconObject);
            }
            return this;
        }
    }
}
