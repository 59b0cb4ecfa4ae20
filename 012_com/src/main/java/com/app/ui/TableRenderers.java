/*
 * Groups table cell renderers that take per-cell colors and font styles from a table model
 * implementing CellStyleProvider. StyledCellRenderer does this on top of QuickSearchTableRenderer
 * and can stop selection and focus from being painted; the icon and color swatch renderers extend
 * it. MultiLabelRenderer uses one internally only to get background, foreground and border, then
 * shows a String array as several HighlightLabels side by side. The private constructor prevents
 * instances of the outer class.
 */
package com.app.ui;

import com.app.ui.cells.HighlightLabel;
import com.app.ui.cells.QuickSearchTableRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class TableRenderers {

    private TableRenderers() {
    }

    public static class StyledCellRenderer extends QuickSearchTableRenderer
    {
        /**
         * When true, the superclass is told the cell is not selected; hideFocus does the same for
         * focus.
         */
        private boolean hideSelection;
        private boolean hideFocus;

        public StyledCellRenderer(int horizontalAlignment, boolean hideSelection, boolean hideFocus) {
            this.hideSelection = hideSelection;
            this.hideFocus = hideFocus;
            setHorizontalAlignment(horizontalAlignment);
        }

        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            // The superclass sees the converted value and the masked flags, while the style logic
            // below uses the real selected flag.
            Component comp = super.getTableCellRendererComponent(
                table,
                convertValue(value),
                hideSelection ? false : selected,
                hideFocus ? false : focused,
                row,
                column);

            TableModel model = table.getModel();
            if (model instanceof CellStyleProvider) {
                CellStyleProvider cellStyleProvider = (CellStyleProvider) model;

                // foreground
                Color fg = cellStyleProvider.getForegroundAt(row, column);
                if (fg != null) {
                    setForeground(fg);
                } else if (selected && (!focused || hideFocus)) {
                    setForeground(table.getSelectionForeground());
                } else {
                    setForeground(table.getForeground());
                }

                // background
                Color bg = cellStyleProvider.getBackgroundAt(row, column);
                // A provider background is ignored for selected cells, so the selection stays
                // visible.
                if (bg != null && !selected) {
                    setBackground(bg);
                } else if (selected && (!focused || hideFocus)) {
                    setBackground(table.getSelectionBackground());
                } else {
                    setBackground(table.getBackground());
                }

                // bold
                Boolean bold = cellStyleProvider.isBoldAt(row, column);
                // Null leaves the font unchanged.
                if (bold != null) {
                    setFont(getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
                }

                // italic
                Boolean italic = cellStyleProvider.isItalicAt(row, column);
                // deriveFont with ITALIC sets that style alone, so a true italic replaces a bold
                // set just above.
                if (italic != null && italic) {
                    setFont(getFont().deriveFont(Font.ITALIC));
                }
            }
            return comp;
        }

        /**
         * Hook for subclasses to change the value before it is rendered; the default passes it
         * through.
         */
        protected Object convertValue(Object value) {
            return value;
        }
    }

    public static class MultiLabelRenderer extends JPanel implements TableCellRenderer {
        private StyledCellRenderer backgroundRenderer;
        private Color[] labelColors;
        private int labelCount;
        /**
         * One label per column part; labelCount fixes their number at construction.
         */
        private HighlightLabel[] labels;

        /**
         * Restores the search text on every label; needed because rendering clears it on labels
         * after the first match, and those labels keep it cleared until this is called.
         */
        public void setAllLabels(String searchText) {
            for (int i = 0; i < labelCount; i++) {
                labels[i].setSearchText(searchText);
            }
        }

        /**
         * labelFonts and labelColors need at least labelCount entries; a null font keeps the
         * label's default, and a null color uses the renderer's foreground. Glue goes before the
         * labels for RIGHT, after for LEFT and on both sides for CENTER; other alignments get
         * none.
         */
        public MultiLabelRenderer(
            int horizontalAlignment,
            boolean hideSelection,
            boolean hideFocus,
            int labelCount,
            Font[] labelFonts,
            Color[] labelColors) {
            backgroundRenderer = new StyledCellRenderer(horizontalAlignment, hideSelection, hideFocus);
            this.labelCount = labelCount;
            this.labelColors = labelColors;

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            labels = new HighlightLabel[labelCount];
            if (horizontalAlignment == SwingConstants.RIGHT || horizontalAlignment == SwingConstants.CENTER) {
                add(Box.createHorizontalGlue());
            }

            for (int i = 0; i < labelCount; i++) {
                labels[i] = new HighlightLabel(" ");
                if (labelFonts[i] != null) {
                    labels[i].setFont(labelFonts[i]);
                }
                add(labels[i]);
            }

            if (horizontalAlignment == SwingConstants.LEFT || horizontalAlignment == SwingConstants.CENTER) {
                add(Box.createHorizontalGlue());
            }
        }

        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            boolean match = false;
            // Called only to borrow its colors and border; its own component is not returned.
            JComponent rendererComponent = (JComponent) backgroundRenderer.getTableCellRendererComponent(
                table,
                value,
                isSelected,
                hasFocus,
                row,
                column);

            setBackground(rendererComponent.getBackground());
            setBorder(rendererComponent.getBorder());

            // The value must be a String array with at least labelCount entries.
            String[] values = (String[]) value;

            for (int i = 0; i < labelCount; i++) {
                HighlightLabel label = labels[i];
                // Example: with three labels and a match in the second, the third has its search
                // text cleared, so only the first matching label is highlighted.
                if (match) {
                    label.setSearchText(null);
                }
                label.setText(values[i]);
                if (label.hasMatch()) {
                    match = true;
                }
                label.setBackground(rendererComponent.getBackground());
                if (labelColors[i] != null) {
                    label.setForeground(labelColors[i]);
                } else {
                    label.setForeground(rendererComponent.getForeground());
                }
            }
            return this;
        }
    }

    public static class IconCellRenderer extends StyledCellRenderer {
        public IconCellRenderer() {
            // Left-aligned, with focus painting hidden.
            super(SwingConstants.LEFT, false, true);
        }

        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Clears any text set from the value; the value must be an Icon or null.
            setText(null);
            if (value != null) {
                setIcon((Icon) value);
            }
            return this;
        }
    }

    public static abstract class ColorSwatchRenderer extends StyledCellRenderer {
        /**
         * One icon instance is recolored for each cell; this works because each cell is painted
         * before the renderer is set up for the next.
         */
        private ColorSwatchIcon colorSwatch = new ColorSwatchIcon(null, Color.black);

        public ColorSwatchRenderer() {
            super(SwingConstants.LEFT, false, true);
            setIconTextGap(8);
        }

        protected abstract Color colorOf(Object value);

        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            String text;
            Color color;
            // A null value shows "Unknown" with a white swatch, and colorOf is not called.
            if (value == null) {
                text = "Unknown";
                color = Color.WHITE;
            } else {
                color = colorOf(value);
                text = value.toString();
            }

            setText(text);
            colorSwatch.setColor(color);
            setIcon(colorSwatch);
            return this;
        }
    }

    /**
     * A null from any method means that cell keeps the renderer's default for that aspect.
     */
    public interface CellStyleProvider {
        Color getForegroundAt(int row, int column);

        Color getBackgroundAt(int row, int column);

        Boolean isBoldAt(int row, int column);

        Boolean isItalicAt(int row, int column);
    }
}
