/*
 * Paints one hierarchical table cell: it fills the background first, then draws the expand icon
 * inside a fixed-width margin column that follows the level indent, then an optional margin
 * renderer from a PropertyTable. After that it paints either the delegate renderer component or
 * directly drawn text, shortened with "..." when too wide, and finally a focus border. The table,
 * node, expandable cell and delegate renderer are inherited state set before painting. paint and
 * getPreferredSize both measure indent with getMarginWidth, so the painted layout and the reported
 * size use the same per-level step.
 */
package com.welneria.framework.gui.selector.table;

import com.welneria.framework.gui.GuiUtils;
import com.jidesoft.grid.AbstractExpandable;
import com.jidesoft.grid.CategorizedTable;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.HierarchicalTableSupport;
import com.jidesoft.grid.MarginExpandablePanel;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class PlaceholderRenderer extends MarginExpandablePanel {

    private Font boldFont;

    public PlaceholderRenderer(JTable table) {
        super(table);
    }

    @Override
    public void paint(Graphics g) {
        // The bold font is rebuilt on every paint from the table's current font, so font changes
        // on the table are picked up without extra listeners.
        if (_table != null) {
            boldFont = _table.getFont().deriveFont(Font.BOLD);
        }
        paintBackground(g);

        boolean LeftToRight = _table.getComponentOrientation().isLeftToRight();
        boolean hideHierarchicalLines = _table instanceof PropertyTable && ((PropertyTable) _table).isHideMargin();
        // Each level adds one margin width, plus one pixel; e.g. level 2 with a 16-pixel margin
        // gives 2 * 16 + 1 = 33.
        int indent = _node.getLevel() * getMarginWidth() + 1;
        int yCenter = -1;
        if (_table instanceof HierarchicalTableSupport) {
            yCenter = ((HierarchicalTableSupport) _table).getHorizontalLegPosition(getHeight());
        }
        else if (_table instanceof TreeTable) {
            yCenter = ((TreeTable) _table).getHorizontalLegPosition(getHeight());
        }

        // A value of -1 means neither table type supplied a leg position, so the icon falls back
        // to the vertical middle of the cell.
        if (yCenter == -1) {
            yCenter = getHeight() / 2;
        }

        boolean paintExpand = isExpandIconVisible(_table);
        if (hideHierarchicalLines) paintExpand = false;

        boolean isCellExpandable = (_node instanceof Expandable);
        if (isCellExpandable) {
            // An AbstractExpandable that has children only counts as expandable if some child is
            // visible, so a node whose children are all hidden draws no expand icon.
            if (_node instanceof AbstractExpandable && ((Expandable) _node).hasChildren()) {
                isCellExpandable = ((AbstractExpandable) _node).hasVisibleChildren();
            }
            else {
                isCellExpandable = ((Expandable) _node).hasChildren();
            }
        }

        Icon icon = getIcon(_node);
        if (paintExpand && isCellExpandable && icon != null) {
            Rectangle iconRect = new Rectangle();
            // The icon is centred inside the margin column that starts after the indent; e.g.
            // indent 33, margin 16, icon 9 wide gives x = 33 + (16 - 9) / 2 = 36. In right-to-left
            // layout the same offset is measured from the right edge.
            iconRect.x = LeftToRight ? indent + (getMarginWidth() - icon.getIconWidth()) / 2 : getWidth() - indent - icon.getIconWidth() - (getMarginWidth() - icon.getIconWidth()) / 2;
            int offset = -(getHeight() + 1) % 2; // shifts the icon up one pixel when the row height is even
            // For example, yCenter 10 with an icon 9 high and a row 20 high gives 10 - 4 - 1 = 5.
            iconRect.y = yCenter - icon.getIconHeight() / 2 + offset;
            iconRect.width = icon.getIconWidth();
            iconRect.height = icon.getIconHeight();

            icon.paintIcon(this, g, iconRect.x, iconRect.y);
        }

        if (_table instanceof PropertyTable && ((PropertyTable) _table).getMarginRenderer() != null) {
            TableCellRenderer renderer = ((PropertyTable) _table).getMarginRenderer();
            // The margin renderer receives the node itself as its value and -1 for row and column,
            // because it is not tied to a table cell position.
            Component component = renderer.getTableCellRendererComponent(_table, _node, isSelected(), hasFocus(), -1, -1);
            if (component != null) {
                // The margin component always goes into the leftmost margin-wide strip, from x =
                // 0.
                paintComponent(g, component, _table, 0, 0, getMarginWidth(), getHeight(), true);
            }
        }

        int left = 0;
        // Text starts one more margin width after the indent unless the margin is hidden; e.g.
        // indent 33 plus margin 16 gives left = 49.
        left = indent + (hideHierarchicalLines ? 0 : getMarginWidth()) + left;

        // the width for the left component of the node
        int maxleftwidth = getWidth() - left - 0;
        // In right-to-left layout the rectangle starts at 0 with the same width, so the content
        // ends where the indent begins on the right side.
        Rectangle cellRect = LeftToRight ? new Rectangle(left, 0, maxleftwidth, getHeight()) : new Rectangle(0, 0, maxleftwidth, getHeight());
        // Category-row styling is applied here unless the PropertyTable asks for its own table
        // renderer to style category rows.
        boolean implementCategoryRow = (!(_table instanceof PropertyTable) || !((PropertyTable) _table).isUseTableRendererForCategoryRow());
        if (_actualRenderer != null) {
            _actualRenderer.applyComponentOrientation(_table.getComponentOrientation());
            // Category rows get the bold font and the disabled foreground. This branch casts the
            // table to CategorizedTable, so a category row in any other table type throws
            // ClassCastException.
            if (_expandableCell != null && _expandableCell.isCategoryRow() && implementCategoryRow) {
                if (boldFont != null) {  // category row
                    _actualRenderer.setFont(boldFont);
                }
                if (isSelected() && !_expandableCell.isCategoryRow()) {
                    _actualRenderer.setForeground(_table.getSelectionForeground());
                }
                else {
                    _actualRenderer.setForeground(((CategorizedTable) _table).getDisabledForeground());
                }
            }
            // The delegate renderer is laid out in the content area that remains after the indent
            // and margin, not across the whole cell.
            paintComponent(g, _actualRenderer, _table, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
        }
        else {
            String value;
            if (_expandableCell != null && _expandableCell.isCategoryRow()) {
                if (boldFont != null) {  // category row
                    g.setFont(boldFont);
                }
                if (isSelected() && !_expandableCell.isCategoryRow()) {
                    g.setColor(_table.getSelectionForeground());
                }
                else {
                    g.setColor(((CategorizedTable) _table).getDisabledForeground());
                }
            }
            else {
                g.setFont(_table.getFont());
                if (isSelected() && !_expandableCell.isCategoryRow()) {
                    g.setColor(_table.getSelectionForeground());
                }
                else if (_expandableCell != null && _expandableCell.isEditable()) {
                    g.setColor(_table.getForeground());
                }
                else {
                    g.setColor(((CategorizedTable) _table).getDisabledForeground());
                }
            }

            // A disabled table overrides whatever colour was chosen above with the disabled
            // foreground.
            if (!_table.isEnabled()) {
                g.setColor(((CategorizedTable) _table).getDisabledForeground());
            }

            FontMetrics fm = g.getFontMetrics();
            // The baseline centres the font's line height and adds one pixel; e.g. height 20, line
            // height 15, ascent 12 gives 2 + 12 + 1 = 15.
            int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent() + 1;

            // Text is toString when the margin is not shown, the focus display name when focused,
            // and the display name otherwise.
            if (!shouldShowMargin(_expandableCell)) {
                value = _expandableCell.toString();
            }
            else if (isHasFocus()) {
                value = _expandableCell.getFocusDisplayName();
            }
            else {
                value = _expandableCell.getDisplayName();
            }

            int w = SwingUtilities.computeStringWidth(fm, value);
            // Characters are added to the width of "..." until the total exceeds the space, and j
            // stops at the first character that does not fit. For example, space 30, dots 9,
            // characters 6 each: 15, 21, 27, then 33 at j = 3, so the first three characters plus
            // "..." are drawn.
            if (w > maxleftwidth) {
                String dots = "...";
                int wDots = SwingUtilities.computeStringWidth(fm, dots);

                int width = wDots;
                int j;
                for (j = 0; j < value.length(); j++) {
                    char c = value.charAt(j);
                    width += fm.charWidth(c);
                    if (width > maxleftwidth) {
                        break;
                    }
                }
                value = value.substring(0, j) + dots;
                // The width is measured again so that right-to-left text ends exactly at
                // getWidth() - left.
                w = SwingUtilities.computeStringWidth(fm, value);
            }
            JideSwingUtilities.drawString(_table, g, value, LeftToRight ? left : getWidth() - left - w, y);
        }

        if (isHasFocus()) {
            Border border = getBorder();
            // With no own border, a selected cell uses the selected-focus highlight border and
            // takes the selection background for this paint only.
            if (border == null && isSelected()) {
                border = UIDefaultsLookup.getBorder("Table.focusSelectedCellHighlightBorder");
                setBackground(_table.getSelectionBackground());
            }
            if (border == null) {
                border = UIDefaultsLookup.getBorder("Table.focusCellHighlightBorder");
            }
            try {
                if (border != null) {
                    // Category rows are outlined around the content rectangle. Other rows leave
                    // out the margin column when its background is painted, and are outlined over
                    // the full cell otherwise.
                    if (_expandableCell.isCategoryRow()) {
                        border.paintBorder(this, g, cellRect.x, cellRect.y, cellRect.width, cellRect.height);
                    }
                    else {
                        if (isPaintMarginBackground() && !hideHierarchicalLines) {
                            border.paintBorder(this, g, getMarginWidth(), 0, getWidth() - getMarginWidth(), getHeight());
                        }
                        else {
                            border.paintBorder(this, g, 0, 0, getWidth(), getHeight());
                        }
                    }
                }

            }
            catch (Exception e) {
                // do nothing
            }
            // The background is reset after the focus border, so the temporary selection colour
            // does not stay on this reused renderer.
            setBackground(null);
        }

    }

    /**
     * A scaled 16 pixels is the single unit for indent steps, icon centring, margin backgrounds
     * and preferred size.
     */
    private int getMarginWidth() {
        return GuiUtils.scaleInt(16);
    }

    /**
     * Paint the background including the hierarchical margin.
     *
     * @param g the Graphics object.
     */
    protected void paintBackground(Graphics g) {
        boolean LeftToRight = _table.getComponentOrientation().isLeftToRight();
        boolean hideHierarchicalLines = _table instanceof PropertyTable && ((PropertyTable) _table).isHideMargin();
        // Category rows with a painted margin background are filled entirely with the margin
        // colour, so the whole row looks like margin.
        if (_expandableCell != null && _expandableCell.isCategoryRow()) {
            if (isSelected() && !_expandableCell.isCategoryRow()) {
                Color selectionBackground = _table.getSelectionBackground();
                if (isPaintMarginBackground() && shouldShowMargin(_expandableCell) && !hideHierarchicalLines) {
                    if (LeftToRight) {
                        g.setColor(getMarginBackground());
                        g.fillRect(0, 0, getMarginWidth(), getHeight()); // margin
                        g.setColor(selectionBackground);
                        g.fillRect(getMarginWidth(), 0, getWidth() - getMarginWidth(), getHeight()); // content
                    }
                    else {
                        g.setColor(getMarginBackground());
                        g.fillRect(getWidth() - getMarginWidth(), 0, getMarginWidth(), getHeight());
                        g.setColor(selectionBackground);
                        g.fillRect(0, 0, getWidth() - getMarginWidth(), getHeight());
                    }
                }
                else {
                    g.setColor(selectionBackground);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            }
            else {
                if (isPaintMarginBackground()) {
                    g.setColor(getMarginBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            }

        }
        else {
            // For other rows the margin strip on the leading side is filled first, then the
            // content area takes the selection colour or the panel background.
            if (isPaintMarginBackground()) {
                if (!hideHierarchicalLines) {
                    g.setColor(getMarginBackground());
                    if (LeftToRight) {
                        g.fillRect(0, 0, getMarginWidth(), getHeight());
                    }
                    else {
                        g.fillRect(getWidth() - getMarginWidth(), 0, getMarginWidth(), getHeight());
                    }
                }
            }

            if (isPaintBackground()) {
                g.setColor(isSelected() ? _table.getSelectionBackground() : getBackground());
                if (isPaintMarginBackground() && !hideHierarchicalLines) {
                    if (LeftToRight) {
                        g.fillRect(getMarginWidth(), 0, getWidth() - getMarginWidth(), getHeight()); // content
                    }
                    else {
                        g.fillRect(0, 0, getWidth() - getMarginWidth(), getHeight()); // content
                    }
                }
                else {
                    g.fillRect(0, 0, getWidth() - 1, getHeight()); // content
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Dimension getPreferredSize() {
        // The indent here counts the levels, one extra margin for the expand icon, and one pixel;
        // e.g. level 2 gives 32 + 16 + 1 = 49 when the margin is 16.
        int level = _node == null ? 0 : _node.getLevel();
        int marginMarginWidth = 0;
        marginMarginWidth += getMarginWidth(); // expand icon margin
        int indent = level * getMarginWidth() + 0 + marginMarginWidth + 1;

        if (_actualRenderer != null) {
            Dimension prefSize = _actualRenderer.getPreferredSize();
            // The renderer is sized to the column width minus the indent before it is queried
            // again. This lets a renderer whose height depends on its width report a height for
            // the space actually left.
            _actualRenderer.setSize(getColumnWidth() - indent, prefSize.height);
            prefSize = _actualRenderer.getPreferredSize();
            prefSize.width += indent;
            return prefSize;
        }
        else {
            // Without a renderer, the size is the width of toString plus the indent, and the font
            // height plus two pixels.
            String value = _expandableCell.toString();
            FontMetrics fm = getFontMetrics(_table.getFont());

            int strw = SwingUtilities.computeStringWidth(fm, value);
            Dimension d = new Dimension(strw + indent, fm.getHeight() + 2);
            return d;
        }
    }

}
