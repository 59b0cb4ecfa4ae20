package com.welneria.framework.gui;

import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

public class TableUtils {
    private static final String TRANSFER_FOCUS_KEY = "transferFocus";

    private static final String TRANSFER_FOCUS_BACKWARD_KEY = "transferFocusBackward";

    /**
     * Key of a renderer client property. When it is set, that color wins over the theme's
     * foreground color.
     */
    private static final Object OVERRIDDEN_FOREGROUND_KEY = "overriddenForeground";

    /**
     * Set this client property to a Boolean to override the focus state for color theming. Either
     * Boolean.TRUE or Boolean.FALSE to override focus to true/false. If not set or null, then the
     * actual focus state of the table is used.
     */
    public static final String OVERRIDE_FOCUS_KEY = "overrideFocus";

    /**
     * Installs action mappings so that the HOME key selects the first row, and the END key selects
     * the last row.
     */
    public static void installHomeEndKeys(JTable table) {
        InputMap inputMap = table.getInputMap();
        inputMap.put(KeyStroke.getKeyStroke("HOME"), "selectFirstRow");
        inputMap.put(KeyStroke.getKeyStroke("END"), "selectLastRow");
    }

    /**
     * Applies the row colors to renderer components. These are not used for the table header
     * renderers.
     *
     * @param renderer The renderer component to color.
     * @param table the table you want to apply the colors to.
     * @param isSelected indicates whether this is the selected row.
     */
    public static void applyRendererColors(Component renderer, JTable table, boolean isSelected) {
        boolean focus;
        Boolean override = (Boolean) table.getClientProperty(OVERRIDE_FOCUS_KEY);
        // The client property, when present, takes precedence over the real focus state. A table
        // that is editing also counts as focused, so selected rows keep their focused colors while
        // a cell editor has the focus.
        if (override != null) focus = override;
        else focus = table.hasFocus() || table.isEditing();

        renderer.setBackground(
                ModalSupport.getUiColor(getBackgroundKey(isSelected, focus)));
        renderer.setForeground(resolveForeground(renderer, isSelected, focus));
        // Registers the table on every render call, so registerTable has to cope with the same
        // table being registered many times.
        ModalSupport.registerTable(table);
    }

    /**
     * Chooses the renderer's overridden foreground when one is set; otherwise the theme color for
     * the selection and focus state.
     */
    private static Color resolveForeground(Component renderer, boolean isSelected, boolean focus) {
        if (renderer instanceof JComponent) {
            Color overrideColor = (Color) ((JComponent) renderer).getClientProperty(OVERRIDDEN_FOREGROUND_KEY);
            if (overrideColor != null) return overrideColor;
        }

        return ModalSupport.getUiColor(getForegroundKey(isSelected, focus));
    }

    /**
     * Selected rows use the active or inactive selection color depending on focus; rows that are
     * not selected ignore focus.
     */
    private static String getBackgroundKey(boolean isSelected, boolean focused) {
        if (isSelected) {
            return focused ? "Table.selectionBackground" : "Table.selectionInactiveBackground";
        }
        return "Table.background";
    }

    private static String getForegroundKey(boolean isSelected, boolean focused) {
        if (isSelected) {
            return focused ? "Table.selectionForeground" : "Table.selectionInactiveForeground";
        }
        return "Table.foreground";
    }

    /**
     * Repaints the currently selected rows from the table
     *
     * @param table the table to paint.
     */
    public static void repaintSelectedRows(JTable table) {
        // repaint only the area occupied by the selected rows
        for (int row : table.getSelectedRows()) {
            // The union of all cell rects in the row, so each selected row is repainted once. A
            // table with no columns leaves r null and nothing is painted.
            Rectangle r = null;
            for (int col = 0; col < table.getColumnCount(); col++) {
                Rectangle r2 = table.getCellRect(row, col, true);
                if (r == null) r = r2;
                else r = r2.union(r);
            }
            if (r != null) table.repaint(r);
        }
    }

    /**
     * Installs action mappings so that TAB and SHIFT+TAB move the focus out of the table.
     */
    public static void installTransferFocusKeys(JTable table) {
        InputMap inputMap = table.getInputMap();
        // These bindings replace the table's default TAB handling, which moves between cells, with
        // moving focus out of the table.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), TRANSFER_FOCUS_KEY);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), TRANSFER_FOCUS_BACKWARD_KEY);
        ActionMap actionMap = table.getActionMap();

        actionMap.put(
                TRANSFER_FOCUS_KEY,
                new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        table.transferFocus();
                    }
                });

        actionMap.put(
                TRANSFER_FOCUS_BACKWARD_KEY,
                new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        table.transferFocusBackward();
                    }
                });
    }

    /**
     * @see #installHomeEndKeys(javax.swing.JTable)
     * @see #installTransferFocusKeys(javax.swing.JTable)
     */
    public static void installNavigationKeys(JTable table) {
        installTransferFocusKeys(table);
        InputMap inputMap = table.getInputMap();
        // Uses the same "selectFirstRow"/"selectLastRow" action names as installHomeEndKeys; the
        // SHIFT variants extend the selection.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "selectFirstRow");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "selectLastRow");
        inputMap.put(
                KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_DOWN_MASK), "selectFirstRowExtendSelection");
        inputMap.put(
                KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK), "selectLastRowExtendSelection");
    }

    /**
     * Registers the table so that its header also gets
     * {@link SwingUtilities#updateComponentTreeUI(java.awt.Component)} applied on UI updates.
     *
     * @param table The table to update.
     */
    public static void updateTableUI(JTable table) {
        PopupMenuHelper.addUpdateHandler(table, TableUtils::updateHeaderUI);
    }

    private static void updateHeaderUI(JTable table) {
        final JTableHeader header = table.getTableHeader();
        // Tables that have no header are skipped.
        if (header != null) SwingUtilities.updateComponentTreeUI(header);
    }

    private TableUtils() {}

    /**
     * Styled label cell renderer that converts line breaks to spaces, can interpret the text as
     * styled text markup and can paint a trailing icon at the right edge of the cell.
     */
    public static class StyledTableCellRenderer extends com.welneria.framework.gui.grid.StyledCellRenderer {
        private boolean suppressSelection;
        private boolean suppressFocus;
        private boolean useStyledText;
        private javax.swing.Icon icon;
        private String text;

        /**
         * Creates a new instance.
         *
         * @param alignment renderer label alignment. loosely, see {@link SwingConstants#LEFT} etc.
         * @param suppressSelection true to disable selection color; false to keep selection.
         * @param suppressFocus true to disable focus color; false to keep focus.
         */
        public StyledTableCellRenderer(int alignment, boolean suppressSelection, boolean suppressFocus) {
            this.suppressSelection = suppressSelection;
            this.suppressFocus = suppressFocus;
            setHorizontalAlignment(alignment);
        }

        /**
         * Returns the text that was produced by the most recent call to customizeStyledLabel, or
         * an empty string if that value was null. Before any call, this is null.
         */
        public String getRenderedText() {
            return text;
        }

        public void setUseStyledText(boolean b) {
            useStyledText = b;
        }

        @Override
        public Iterable<? extends UiRefresher.Part> getRefreshParts() {
            if (icon == null) return super.getRefreshParts();
            return Arrays.asList(
                    new UiRefresher.ComponentPart(this), new UiRefresher.IconPart(() -> icon, icon -> this.icon = icon));
        }

        @Override
        protected void configureRenderer(
                final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            super.configureRenderer(table, value, isSelected, hasFocus, row, column);
            // Clears any foreground override left by the previous cell, because a single renderer
            // instance paints many cells. Subclasses can set a new one later in the render call.
            setOverrideForeground(null);
        }

        /**
         * This calls getValue for the passed object and converts it to a string, then
         * passes it to either {@link StyledLabelBuilder#setStyledText} or
         * our super's customizeStyledLabel, depending on whether useStyledText is true.
         *
         * <p>Subclasses can override getValue to intercept the value and return a converted object.
         * See {@link #getValue}.
         */
        @Override
        protected void customizeStyledLabel(
                final JTable table,
                final Object value,
                final boolean isSelected,
                final boolean hasFocus,
                final int row,
                final int column) {
            final Object shown = getValue(value);
            // Null is stored as "" so getRenderedText() is non-null once any cell has been
            // rendered.
            this.text = (shown != null) ? shown.toString() : "";
            String fixText = this.text;
            // convert line returns to a space
            if (fixText.indexOf('\n') > -1) fixText = fixText.replace('\n', ' ');
            if (useStyledText) {
                // The previous cell's style ranges must be cleared before new markup is parsed, or
                // they would build up.
                clearStyleRanges();
                StyledLabelBuilder.setStyledText(this, fixText);
            } else super.customizeStyledLabel(table, fixText, isSelected, hasFocus, row, column);
        }

        /**
         * Returns the selectedness flag used for coloring; false if selection is suppressed.
         */
        @Override
        protected boolean adjustSelected(boolean isSelected) {
            // Suppression forces the unselected look whatever the table's selection.
            return suppressSelection ? false : isSelected;
        }

        /**
         * Returns the focus flag used for coloring; false if focus is suppressed.
         */
        @Override
        protected boolean adjustFocus(boolean focus) {
            return suppressFocus ? false : focus;
        }

        /**
         * Set this to null to use the color from the table.
         *
         * @param color
         */
        protected void setOverrideForeground(Color color) {
            putClientProperty(OVERRIDDEN_FOREGROUND_KEY, color);
        }

        /**
         * This method is called in customizeStyledLabel to get the actual value to place in the cell.
         * Subclasses of StyledTableCellRenderer may override it to provide altered text that is set
         * into the table.
         *
         * @see #getRenderedText
         */
        protected Object getValue(Object value) {
            return value;
        }

        /**
         * Sets the icon that is painted at the right edge of the cell. If the icon is
         * not null, the border is wrapped in a compound border that leaves room for the icon
         * width plus 10 pixels on the right.
         */
        protected void setTrailingIcon(final javax.swing.Icon icon) {
            this.icon = icon;
            // Each non-null call wraps the current border once more, so calling this repeatedly
            // grows the right inset. The inset is getIconSpace() plus 5, which is the icon width
            // plus 10; for a 16 px icon that is 26 px.
            if (icon != null)
                setBorder(
                        BorderFactory.createCompoundBorder(
                                this.getBorder(), ModalSupport.createEmptyBorder(0, 0, 0, getIconSpace() + 5)));
        }

        /**
         * This method paints the icon floating over the JLabel, placing it on the right.
         *
         * @see javax.swing.JComponent#paintComponent
         */
        @Override
        protected void paintComponent(final Graphics g) {
            super.paintComponent(g);
            if (icon == null) return;
            // The icon is drawn starting getIconSpace() pixels from the right edge, which leaves a
            // 5 px gap to its right. For a 16 px icon in a 100 px cell, x is 79.
            int x = this.getWidth() - getIconSpace();
            // Vertical centering; for a 20 px cell and a 16 px icon, y is 2.
            int y = (this.getHeight() - icon.getIconHeight()) / 2;
            icon.paintIcon(this, g, x, y);
        }

        /**
         * This method returns either 0, if the icon is null, or return icon width + 5.
         */
        private int getIconSpace() {
            return (icon != null) ? icon.getIconWidth() + 5 : 0;
        }
    }

    /**
     * ColoredTableCellRenderer is a useful class for consistently displaying colours in table cells.
     */
    public abstract static class ColoredTableCellRenderer extends StyledTableCellRenderer {
        /**
         * One swatch is shared across all cells and recolored on every render, so it must not be
         * held across render calls.
         */
        private ColorSwatchIcon swatch = new ColorSwatchIcon(null, ColorSwatchIcon.DEFAULT_SHAPE);

        /**
         * Subclasses return the colour for the given value.
         */
        protected abstract Color getColor(Object value);

        public ColoredTableCellRenderer() {
            super(SwingConstants.LEFT, false, true);
            setIconTextGap(8);
        }

        @Override
        protected void customizeStyledLabel(
                final JTable table,
                final Object value,
                final boolean isSelected,
                final boolean hasFocus,
                final int row,
                final int column) {
            // The superclass sets text from toString() first; the text and icon set below then
            // replace it.
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
            Color color;
            String s;
            boolean bold;
            // A null value never reaches getColor, getDisplayText or isBold, so subclasses don't
            // have to handle null.
            if (value == null) {
                color = ModalSupport.getNeutralColor();
                s = "Unknown";
                bold = false;
            } else {
                color = getColor(value);
                s = getDisplayText(value);
                bold = isBold(value);
            }

            if (value == null && isBlankForNull()) {
                setText("");
                setIcon(null);
            } else {
                setText(s);
                swatch.setColor(color);
                swatch.setBold(bold);
                setIcon(swatch);
            }
        }

        /**
         * Returns whether a null value is shown as an empty cell. Defaults to false.
         */
        protected boolean isBlankForNull() {
            return false;
        }

        /**
         * Subclasses return the string to show in the cell for the given value. Defaults to the
         * value's toString().
         */
        protected String getDisplayText(Object value) {
            // Called only with a non-null value.
            return value.toString();
        }

        /**
         * Defaults to false, indicating the swatch is not shown bold, or true otherwise
         */
        protected boolean isBold(Object value) {
            return false;
        }
    }

    /**
     * The IconTableCellRenderer supports cells whose value is an Icon rather than text. The text
     * is left null and the value is set as the icon.
     */
    public static class IconTableCellRenderer extends StyledTableCellRenderer {
        public IconTableCellRenderer() {
            super(SwingConstants.LEFT, false, true);
        }

        @Override
        protected void customizeStyledLabel(
                final JTable table,
                final Object value,
                final boolean isSelected,
                final boolean hasFocus,
                final int row,
                final int column) {
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
            setText(null);
            // A non-null value must be an Icon or the cast fails. A null value leaves whatever
            // icon the previous cell set.
            if (value != null) setIcon((javax.swing.Icon) value);
        }
    }
}
