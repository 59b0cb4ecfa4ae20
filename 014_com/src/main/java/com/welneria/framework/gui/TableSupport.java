/*
 * Holds static table helpers: HOME/END key bindings and cell renderers built on
 * HighlightTableCellRenderer. StyledCellRenderer renders each value as text, optionally as
 * StyledLabelBuilder markup. When the table model implements CellStyleProvider, it then applies
 * per-cell foreground, background, bold and italic choices on top of the base rendering.
 * IconCellRenderer and ColorSwatchRenderer extend it for icon columns and colour-swatch columns.
 */
package com.welneria.framework.gui;

import com.app.ui.ColorSwatchIcon;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.TableModel;

public class TableSupport {
    /**
     * Implemented by a TableModel to style single cells; a null return means keep the default.
     * Bold true gives a bold font and false a plain one, while italic only acts when it returns
     * true.
     */
    public static interface CellStyleProvider {
        Color getForeground(int row, int col);
        Color getBackground(int row, int col);
        Boolean isBold(int row, int col);
        Boolean isItalic(int row, int col);
    }

    /**
     * Binds the keys in the table's focused input map to the selectFirstRow and selectLastRow
     * action keys, so they move the selection when the table's action map holds those actions.
     */
    public static void bindNavigationKeys(JTable table) {
        InputMap inputMap = table.getInputMap();
        inputMap.put(KeyStroke.getKeyStroke("HOME"), "selectFirstRow");
        inputMap.put(KeyStroke.getKeyStroke("END"), "selectLastRow");
    }

    private TableSupport() {}

    /**
     * Runs the styled rendering first for colours and fonts, then clears the text and shows the
     * value as the icon; a non-null value must be an Icon or the cast throws.
     */
    public static class IconCellRenderer extends StyledCellRenderer {
        public IconCellRenderer() {
            super(SwingConstants.LEFT, false, true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setText(null);
            if (value != null) {
                setIcon((Icon)value);
            }
            return this;
        }
    }

    public static class StyledCellRenderer extends HighlightTableCellRenderer {

        /**
         * When set, the base renderer is always told the cell is unselected or unfocused
         * respectively.
         */
        private boolean ignoreSelection;
        private boolean ignoreFocus;
        private boolean styled;
        private Icon icon;
        /**
         * Last raw value string with its newlines intact, returned by getCellText.
         */
        private String text;

        public StyledCellRenderer(int alignment, boolean ignoreSelection, boolean ignoreFocus) {
            this.ignoreSelection = ignoreSelection;
            this.ignoreFocus = ignoreFocus;
            setHorizontalAlignment(alignment);
        }

        public String getCellText() {
            return text;
        }

        public void setStyled(boolean styled) {
            this.styled = styled;
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Newlines become spaces only in the shown text: a value "a\nb" displays as "a b",
            // while getCellText still returns "a\nb".
            text = value != null ? value.toString() : "";
            String adjusted = text;
            if (adjusted.indexOf('\n') > -1) {
                adjusted = adjusted.replace('\n', ' ');
            }
            // The renderer instance is reused for every cell, so earlier style ranges are cleared
            // before the new markup is applied.
            if (styled) {
                clearStyleRanges();
                StyledLabelBuilder.setStyledText(this, adjusted);
            } else {
                super.customizeStyledLabel(table, adjusted, isSelected, hasFocus, row, column);
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            // The value passes through formatValue first, and the ignore flags mask selection and
            // focus before the base renderer sees them.
            Component retValue = super.getTableCellRendererComponent(table, formatValue(value), ignoreSelection ? false : isSelected, ignoreFocus ? false : hasFocus, row, column);
            TableModel m = table.getModel();

            if (m instanceof CellStyleProvider) {
                CellStyleProvider csp = (CellStyleProvider) m;

                Color fg = csp.getForeground(row, column);
                if (fg != null) {
                    setForeground(fg);
                } else {
                    // With no provider colour, a selected cell gets selection colours unless it
                    // has focus and focus is not ignored; then it gets the table's normal colours.
                    if (isSelected && (!hasFocus || ignoreFocus)) {
                        setForeground(table.getSelectionForeground());
                    } else {
                        setForeground(table.getForeground());
                    }
                }

                Color bg = csp.getBackground(row, column);
                // A provider background is applied only to unselected cells, so the selection
                // colour still shows; a provider foreground applies even when the cell is
                // selected.
                if (bg != null && !isSelected) {
                    setBackground(bg);
                } else {
                    if (isSelected && (!hasFocus || ignoreFocus)) {
                        setBackground(table.getSelectionBackground());
                    } else {
                        setBackground(table.getBackground());
                    }
                }

                Boolean isBold = csp.isBold(row, column);
                if (isBold != null) {
                    setFont(getFont().deriveFont(isBold ? Font.BOLD : Font.PLAIN));
                }

                Boolean isItalic = csp.isItalic(row, column);
                if (isItalic != null && isItalic) {
                    setFont(getFont().deriveFont(Font.ITALIC));
                }

            }
            return retValue;
        }

        /**
         * Returns the value unchanged; subclasses override it to convert values before they reach
         * the base renderer and customizeStyledLabel.
         */
        protected Object formatValue(Object value) {
            return value;
        }

        /**
         * Adds an empty right inset of icon width plus 10 around the current border: 5 from
         * getIconInset and 5 more. paintComponent draws the icon at width minus the icon width
         * minus 5. Example: a 16-pixel icon in a 100-pixel cell gets a 26-pixel inset and is drawn
         * at x=79.
         */
        protected void setTrailingIcon(Icon icon) {
            this.icon = icon;
            if (icon != null) {
                setBorder(BorderFactory.createCompoundBorder(getBorder(),
                        BorderFactory.createEmptyBorder(0, 0, 0, getIconInset() + 5)));
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (icon != null) {
                int x = getWidth() - getIconInset();
                // Centres the icon vertically: a 20-pixel cell and a 6-pixel icon give y=7.
                int y = (getHeight() - icon.getIconHeight()) / 2;
                icon.paintIcon(this, g, x, y);
            }
        }

        private int getIconInset() {
            return icon != null ? icon.getIconWidth() + 5 : 0;
        }
    }

    /**
     * Subclasses supply getColor, and may override getLabel, isHighlighted and isBlankForNull. A
     * null value shows a white swatch labelled Unknown, or a blank cell when isBlankForNull
     * returns true.
     */
    public static abstract class ColorSwatchRenderer extends StyledCellRenderer {

        /**
         * One swatch with a black border is recoloured for each cell; the table paints each cell
         * before asking the renderer for the next one.
         */
        private ColorSwatchIcon swatch = new ColorSwatchIcon(null, Color.BLACK);

        public ColorSwatchRenderer() {
            super(SwingConstants.LEFT, false, true);
            setIconTextGap(8);
        }

        protected abstract Color getColor(Object value);

        protected String getLabel(Object value) {
            return value.toString();
        }

        protected boolean isHighlighted(Object value) {
            return false;
        }

        /** Whether a null value is shown as an empty cell */
        protected boolean isBlankForNull() {
            return false;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The base call sets colours and fonts, and the text it sets is replaced below.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            Color color;
            String label;
            boolean highlighted;
            if (value == null) {
                color = Color.WHITE;
                label = "Unknown";
                highlighted = false;
            } else {
                color = getColor(value);
                label = getLabel(value);
                highlighted = isHighlighted(value);
            }
            if (value == null && isBlankForNull()) {
                setText("");
                setIcon(null);
            } else {
                setText(label);
                swatch.setColor(color);
                swatch.setStriped(highlighted);
                setIcon(swatch);
            }

            return this;
        }
    }
}
