/*
 * Paints tree connector lines and expand or collapse icons over a TreeTable, after the base
 * delegate has painted the cells. paint works out which rows the clip covers. It then calls
 * paintTreeLines either in place or, for the tree column while it is being dragged, through
 * paintSpanDraggedArea with the drag distance as an x offset. paintTreeLines walks each row's
 * ancestors and draws one vertical line per level, then a horizontal leg and an icon. Per-pass
 * maps keep a level's line from being drawn again for rows it already covers. resolveVisibleRow
 * finds where a line should end when its parent node is not shown in a wrapped model.
 */
package com.welneria.framework.gui.selector.table;

import com.welneria.framework.gui.GuiUtils;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ITreeTableModel;
import com.jidesoft.grid.IndexedRowTableModelWrapper;
import com.jidesoft.grid.RendererWrapper;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableUtils;
import com.jidesoft.grid.WrapperOfIndexdRowTableModelWrapper;
import com.jidesoft.jdk.JdkSpecificClass;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.plaf.basic.BasicCellSpanTableUIDelegate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.HashMap;
import java.util.Map;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class TreeLineTableUI
extends BasicCellSpanTableUIDelegate {
    /**
     * The two dotted strokes differ only in dash phase (1 versus 0). The offset one is used for
     * vertical lines and the other for horizontal legs.
     */
    private static final BasicStroke dashStrokeOffset = new BasicStroke(1.0f, 2, 1, 1.0f, new float[]{0.0f, 2.0f, 0.0f, 2.0f}, 1.0f);
    private static final BasicStroke dashStroke = new BasicStroke(1.0f, 2, 1, 1.0f, new float[]{0.0f, 2.0f, 0.0f, 2.0f}, 0.0f);

    public TreeLineTableUI(JTable table, CellRendererPane rendererPane) {
        super(table, rendererPane);
    }

    @Override
    public void paint(Graphics g2, JComponent c2) {
        // Cells are painted first, so the lines and icons are drawn on top of them.
        super.paint(g2, c2);
        if (!(this.table instanceof TreeTable)) {
            return;
        }
        TreeTable table = (TreeTable)this.table;
        Object paint = table.getClientProperty("TreeTable.paintTreeLineOnTreeTable");
        // Only an explicit Boolean false turns the lines off; a missing or non-Boolean property
        // leaves them on.
        if (paint instanceof Boolean && !((Boolean)paint).booleanValue()) {
            return;
        }
        Rectangle r2 = g2.getClipBounds();
        Rectangle bounds = table.getBounds();
        // The clip is in the table's own coordinates, so the bounds are moved to origin 0,0 before
        // the intersection test.
        bounds.y = 0;
        bounds.x = 0;
        if (table.getRowCount() <= 0 || table.getColumnCount() <= 0 || !bounds.intersects(r2)) {
            return;
        }
        Point upperLeft = r2.getLocation();
        Point lowerRight = new Point(r2.x + r2.width - 1, r2.y + r2.height - 1);
        int rMin = table.originalRowAtPoint(upperLeft);
        int rMax = table.originalRowAtPoint(lowerRight);
        // originalRowAtPoint gives a negative index outside the rows, so the start is clamped to
        // row 0.
        if (rMin <= 0) {
            rMin = 0;
        }
        // A non-positive end, including an end of exactly 0, becomes the last row; for example a
        // clip below the last row gives -1, which becomes rowCount - 1.
        if (rMax <= 0) {
            rMax = table.getRowCount() - 1;
        }
        JTableHeader header = table.getTableHeader();
        TableColumn draggedColumn = header == null ? null : header.getDraggedColumn();
        int expandableColumn = ((TreeTable)this.table).getExpandableColumn();
        // a dragged expandable column gets its lines in paintSpanDraggedArea
        if (draggedColumn == null || draggedColumn.getModelIndex() != expandableColumn && (expandableColumn != -1 || table.convertColumnIndexToView(draggedColumn.getModelIndex()) != 0)) {
            this.paintTreeLines(g2, rMin, rMax, 0);
        }
        if (draggedColumn != null) {
            this.paintSpanDraggedArea(g2, rMin, rMax, draggedColumn, header.getDraggedDistance());
        }
    }

    @Override
    public void paintSpanDraggedArea(Graphics g2, int rMin, int rMax, TableColumn draggedColumn, int distance) {
        super.paintSpanDraggedArea(g2, rMin, rMax, draggedColumn, distance);
        int expandableColumn = ((TreeTable)this.table).getExpandableColumn();
        int modelIndex = draggedColumn.getModelIndex();
        // The dragged column is the tree column when its model index is the expandable column, or,
        // when none is set (-1), when it sits at view index 0. Its lines are then shifted by the
        // drag distance so they move with it.
        if (expandableColumn == modelIndex || expandableColumn == -1 && this.table.convertColumnIndexToView(modelIndex) == 0) {
            this.paintTreeLines(g2, rMin, rMax, distance);
        }
    }

    /**
     * Returns the table row where the vertical line for node should end when node is not shown in
     * the table. If node is shown, fallback is returned unchanged.
     */
    private int resolveVisibleRow(ITreeTableModel model, Expandable node, Expandable parentNode, int fallback) {
        TreeTable table = (TreeTable)this.table;
        if (table.getRowIndex((Row)node) >= 0) {
            return fallback;
        }
        if (parentNode == null) {
            // With no child given, walks up from the row at fallback to the ancestor whose parent
            // is node, i.e. node's child that contains that row; the loop ends with null if there
            // is none.
            for (parentNode = (Expandable)table.getRowAt(fallback); parentNode != null && parentNode.getParent() != node; parentNode = parentNode.getParent()) {
            }
        }
        if (parentNode != null) {
            // Model index just past the child's subtree. It equals the index just past node's
            // subtree only when the child's subtree ends where node's does; then the line ends at
            // that child's table row.
            int descendantIndex = model.getRowIndex((Row)parentNode) + TreeTableUtils.getDescendantCount((TableModel)model, (Row)parentNode, false, false) + 1;
            if (descendantIndex == model.getRowIndex((Row)node) + TreeTableUtils.getDescendantCount((TableModel)model, (Row)node, false, false) + 1) {
                fallback = table.getRowIndex((Row)parentNode);
            } else {
                // Otherwise the line ends at the row that follows the child's subtree, if that row
                // is shown; if not, fallback is kept.
                int nextVisible = table.getRowIndex(model.getRowAt(descendantIndex));
                if (nextVisible >= 0) {
                    fallback = nextVisible;
                }
            }
        }
        return fallback;
    }

    private void paintTreeLines(Graphics g2, int rMin, int rMax, int draggedDistance) {
        TreeTable table = (TreeTable)this.table;
        // levelRowMap holds, per level, the last row a vertical line already reaches, so later
        // rows skip that level. levelYMap holds, per level, the line's start y for dot alignment.
        Map<Integer, Integer> levelRowMap = new HashMap<Integer, Integer>();
        Map<Integer, Integer> levelYMap = new HashMap<Integer, Integer>();
        int myWidth = table.getWidth();
        boolean ltr = table.getComponentOrientation().isLeftToRight();
        boolean expandIconVisible = table.isExpandIconVisible();
        int expColIndex = table.getExpandableColumnViewIndex();
        int indent = table.getIndent();
        boolean linesDotted = UIDefaultsLookup.getBoolean("Tree.lineTypeDashed");
        boolean showsRootHandles = table.getShowsRootHandles();
        boolean isShowTreeLines = table.isShowTreeLines();
        boolean isRespectRenderPreferredHeight = table.isRespectRenderPreferredHeight();
        Color treeLineColor = table.getTreeLineColor();
        if (expColIndex < 0 || expColIndex >= table.getColumnCount()) {
            return;
        }
        // If the first visible row's tree cell uses a PlaceholderRenderer, no lines or icons are
        // painted in this pass.
        Component cellRenderer = table.getCellRenderer(rMin, expColIndex).getTableCellRendererComponent(table, table.getValueAt(rMin, expColIndex), false, false, rMin, expColIndex);
        if (cellRenderer instanceof PlaceholderRenderer) {
            return;
        }
        // X of the tree column's left edge plus the drag shift; for example, columns 80 and 120
        // wide before it with a drag of 10 give 210.
        int myXOff = draggedDistance;
        for (int i2 = 0; i2 < expColIndex; ++i2) {
            myXOff += table.getColumnModel().getColumn(i2).getWidth();
        }
        Rectangle clipBounds = g2.getClipBounds();
        int clipXEnd = clipBounds.x + clipBounds.width;
        int clipYEnd = clipBounds.y + clipBounds.height;
        for (int myRow = rMin; myRow <= rMax; ++myRow) {
            Row row = table.getRowAt(myRow);
            if (row == null) continue;
            int levelNo = row.getLevel();
            int levelIndent = levelNo * indent;
            int myRowHeight = table.getRowHeight(myRow);
            int horizontalLegPosition = table.getHorizontalLegPosition(myRowHeight);
            Rectangle lastColumnRect = table.getCellRect(myRow, expColIndex, false);
            // Right edge of the tree cell in left-to-right order; in right-to-left order, the
            // cell's x mirrored across the table width.
            int xSpanEnd = ltr ? lastColumnRect.x + lastColumnRect.width : myWidth - lastColumnRect.x - 1;
            Icon icon = null;
            // An expanded row with children gets the expanded icon and a collapsed row gets the
            // collapsed icon. An expanded row with zero children gets none, and
            // shouldDisplayExpandIcon can still veto the icon.
            if (expandIconVisible && row instanceof Expandable && ((Expandable)row).hasChildren() && (showsRootHandles || levelNo > 0)) {
                if (((Expandable)row).isExpanded() && ((Expandable)row).getChildrenCount() > 0) {
                    icon = table.getExpandedIcon(myRow);
                } else if (!((Expandable)row).isExpanded()) {
                    icon = table.getCollapsedIcon(myRow);
                }
                if (icon != null && !table.shouldDisplayExpandIcon(row)) {
                    icon = null;
                }
            }
            // Width of the handle slot, scaled from 16.
            int iWidth = GuiUtils.scaleInt(16);
            if (isShowTreeLines && (showsRootHandles || levelNo > 0)) {
                // A root row without an icon gets lines only when its cell renderer is a
                // TreeExpandablePanel.
                if (icon == null && levelNo <= 0) {
                    Component render = table.getCellRenderer(rMin, expColIndex).getTableCellRendererComponent(table, table.getValueAt(myRow, expColIndex), false, false, myRow, expColIndex);
                    if (render instanceof PlaceholderRenderer) continue;
                    if (!((Object)render instanceof TreeExpandablePanel)) continue;
                }
                Color oldColor = g2.getColor();
                Stroke oldStroke = ((Graphics2D)g2).getStroke();
                g2.setColor(treeLineColor);
                if (linesDotted) {
                    ((Graphics2D)g2).setStroke(dashStrokeOffset);
                }
                Expandable previousRow = null;
                Expandable myParent;
                // An expanded row with children starts its own child line here, so it becomes the
                // first parent and the level is raised by one.
                if (row instanceof Expandable && ((Expandable)row).isExpandable() && ((Expandable)row).isExpanded() && ((Expandable)row).hasChildren() && TreeTableUtils.getChildrenCount(this.table.getModel(), row) > 0) {
                    myParent = (Expandable)row;
                    ++levelNo;
                } else {
                    myParent = row.getParent();
                }
                // one vertical line per ancestor level, walking up the parents
                for (int l2 = levelNo; l2 >= 0 && myParent != null; --l2, previousRow = myParent, myParent = myParent.getParent()) {
                    // Line x per level. With indent 20 at level 2, this is 47 with root handles
                    // and 31 without, before myXOff is added.
                    int xOffset = showsRootHandles ? l2 * indent + 8 - 1 : l2 * indent - 8 - 1;
                    int xOff = xOffset + myXOff;
                    // In right-to-left order, an x inside the span and right of the column start
                    // is mirrored across the table width.
                    if (xOff < xSpanEnd - 1 && xOff > myXOff && !ltr) {
                        xOff = myWidth - xOff;
                    }
                    if (xOff < clipBounds.x || xOff >= clipXEnd) continue;
                    Integer rowForLevelObj = levelRowMap.get(l2);
                    // Skips levels whose line already reaches this row, and parents that are not
                    // rows.
                    if (rowForLevelObj != null && rowForLevelObj >= myRow || !(myParent instanceof Row)) continue;
                    boolean isWrapperModel = false;
                    int rowForLevel = table.getRowIndex((Row)myParent);
                    // End row is the parent's last descendant; for example, a parent at row 3 with
                    // 5 descendants ends at row 8.
                    int rowForLevelEnd = rowForLevel + TreeTableUtils.getDescendantCount(table.getModel(), (Row)myParent, false, false);
                    // The parent is not shown in a wrapped model, so the line is drawn from the
                    // top of the table. That does not apply at level 0 when the model's first row
                    // is shown.
                    if (rowForLevel < 0 && table.getModel() instanceof WrapperOfIndexdRowTableModelWrapper) {
                        isWrapperModel = true;
                        IndexedRowTableModelWrapper wrapped = ((WrapperOfIndexdRowTableModelWrapper)table.getModel()).getIndexedRowTableModelWrapper();
                        if (wrapped != null && wrapped.getActualModel() instanceof ITreeTableModel ttm) {
                            if (l2 == 0 && table.getRowIndex(ttm.getRowAt(0)) >= 0) {
                                isWrapperModel = false;
                            }
                            rowForLevelEnd = this.resolveVisibleRow(ttm, myParent, previousRow, rowForLevelEnd);
                        }
                    }
                    if (rowForLevelEnd < 0) continue;
                    if (rowForLevelEnd >= table.getRowCount()) {
                        rowForLevelEnd = table.getRowCount() - 1;
                    }
                    // In this case the level is recorded as reaching at least the current row.
                    if (isWrapperModel) {
                        rowForLevel = 0;
                        levelRowMap.put(l2, Math.max(rowForLevelEnd, myRow));
                    } else if (table.getModel() instanceof WrapperOfIndexdRowTableModelWrapper) {
                        IndexedRowTableModelWrapper wrapped = ((WrapperOfIndexdRowTableModelWrapper)table.getModel()).getIndexedRowTableModelWrapper();
                        if (wrapped != null && wrapped.getActualModel() instanceof ITreeTableModel ttm) {
                            rowForLevelEnd = this.resolveVisibleRow(ttm, myParent, previousRow, rowForLevelEnd);
                        }
                    } else {
                        // The line stops at the last child rather than its deepest descendant. For
                        // example, with the parent at row 3 and its last child at row 6 with
                        // descendants at 7 and 8, the walk from row 8 ends at row 6, while the map
                        // records 8.
                        Row deepestChild = table.getRowAt(rowForLevelEnd);
                        levelRowMap.put(l2, rowForLevelEnd);
                        Expandable parent = deepestChild.getParent();
                        if (parent != myParent) {
                            while (parent != null && parent.getParent() != myParent) {
                                parent = parent.getParent();
                            }
                            if (parent instanceof Row) {
                                rowForLevelEnd = table.getRowIndex((Row)parent);
                            }
                        }
                    }
                    // At the row's own innermost level, the line reaches at least down to this
                    // row.
                    if (l2 == levelNo && rowForLevelEnd < myRow) {
                        rowForLevelEnd = myRow;
                    }
                    if (rowForLevelEnd < 0) continue;
                    // For a shown non-root parent, the line starts at its cell top plus the
                    // vertical-line start offset. Otherwise it starts at the leg offset alone,
                    // measured from the table's top edge.
                    int startYPosition = l2 != 0 && rowForLevel >= 0
                            ? table.getCellRect(rowForLevel, expColIndex, true).y + table.getVerticalLineStartPosition(table.getRowHeight(rowForLevel))
                            : table.getHorizontalLegPosition(table.getRowHeight(Math.max(rowForLevel, 0)));
                    // Moves the start up by half the gap between the cell height and the
                    // renderer's preferred height; for example, 30 and 20 give 5.
                    if (isRespectRenderPreferredHeight && rowForLevel >= 0) {
                        startYPosition -= (table.getCellRect(rowForLevel, expColIndex, false).height - table.getCellRenderer(rowForLevel, expColIndex).getTableCellRendererComponent(table, table.getValueAt(rowForLevel, expColIndex), false, false, rowForLevel, expColIndex).getPreferredSize().height) / 2;
                    }
                    if (isWrapperModel) {
                        startYPosition = 0;
                    }
                    Rectangle levelEnd = table.getCellRect(rowForLevelEnd, expColIndex, true);
                    int endYPosition = levelEnd.y + table.getHorizontalLegPosition(table.getRowHeight(rowForLevelEnd));
                    // the line runs to the bottom of the last row when a sibling follows outside the visible rows
                    if (rowForLevelEnd == table.getRowCount() - 1 && table.getModel() instanceof WrapperOfIndexdRowTableModelWrapper) {
                        IndexedRowTableModelWrapper wrapped = ((WrapperOfIndexdRowTableModelWrapper)table.getModel()).getIndexedRowTableModelWrapper();
                        if (wrapped != null && wrapped.getActualModel() instanceof ITreeTableModel ttm) {
                            // Checks the underlying model's next row: if any of its ancestors is a
                            // child of this parent, the line runs to the bottom edge.
                            for (Expandable cr2 = (Expandable)ttm.getRowAt(wrapped.getActualRowAt(rowForLevelEnd) + 1); cr2 != null; cr2 = cr2.getParent()) {
                                if (cr2.getParent() == myParent) {
                                    endYPosition = levelEnd.y + levelEnd.height;
                                    break;
                                }
                            }
                        }
                    }
                    levelYMap.put(l2, startYPosition);
                    // Draws only when the segment overlaps the clip vertically and the table
                    // allows a vertical leg at this level, with both ends cut to the clip.
                    if ((startYPosition >= clipBounds.y || endYPosition >= clipBounds.y) && (startYPosition < clipYEnd || endYPosition < clipYEnd) && table.shouldPaintVerticalLeg(l2)) {
                        g2.drawLine(xOff, Math.max(startYPosition, clipBounds.y), xOff, Math.min(endYPosition, clipYEnd));
                    }
                }
                if (!table.shouldPaintHorizontalLeg(myRow)) continue;
                if (linesDotted) {
                    ((Graphics2D)g2).setStroke(dashStroke);
                }
                // When dotted, the leg moves up one pixel if its distance from the level's line
                // start is even. For example, start 10 and y 24 give 23, so the dots of both lines
                // share one parity.
                int yPosition = table.getCellRect(myRow, expColIndex, true).y + horizontalLegPosition;
                Integer parentYOffset2 = levelYMap.get(levelNo);
                if (linesDotted && parentYOffset2 != null && (yPosition - parentYOffset2) % 2 == 0) {
                    --yPosition;
                }
                // The leg starts at the centre of the handle slot and runs half an indent. For
                // example, with indent 20 at level 1 and a slot of 16, it runs from 27 to 37
                // before myXOff is added.
                int startXPosition = showsRootHandles ? levelIndent + iWidth / 2 - 1 : levelIndent - iWidth / 2 - 1;
                startXPosition += myXOff;
                int endXPosition = startXPosition + indent / 2;
                // The leg is drawn only if it starts inside the span, with its end clipped to the
                // span and mirrored in right-to-left order.
                if (startXPosition < xSpanEnd - 1) {
                    if (endXPosition > xSpanEnd) {
                        endXPosition = xSpanEnd;
                    }
                    if (!ltr) {
                        startXPosition = myWidth - startXPosition;
                        endXPosition = myWidth - endXPosition;
                    }
                    g2.drawLine(startXPosition, yPosition, endXPosition, yPosition);
                }
                if (linesDotted) {
                    ((Graphics2D)g2).setStroke(oldStroke);
                }
                g2.setColor(oldColor);
            }
            if (icon == null) continue;
            int xOffset;
            // The icon is centred in the handle slot; without root handles, the slot sits one slot
            // width to the left.
            if (showsRootHandles) {
                xOffset = levelIndent + (iWidth - icon.getIconWidth()) / 2;
            } else {
                xOffset = levelIndent - (icon.getIconWidth() + iWidth) / 2;
            }
            int xOff = xOffset + myXOff;
            if (xOff >= xSpanEnd) continue;
            // Height 20 gives -1 and height 21 gives 0, so on even-height rows the icon moves up
            // one pixel.
            int yPosdim = -(myRowHeight + 1) % 2;
            int yPos = table.getCellRect(myRow, expColIndex, true).y + horizontalLegPosition;
            yPos = yPos - icon.getIconHeight() / 2 + yPosdim;
            // Synth icons are painted through the JDK-specific helper; in right-to-left order the
            // x is mirrored so the icon's right edge is at the mirrored point.
            if (JdkSpecificClass.isSynthIcon(icon)) {
                JdkSpecificClass.paintTableCellIcon(table, icon, g2, ltr ? xOff : myWidth - xOff - icon.getIconWidth(), yPos);
            } else {
                icon.paintIcon(table, g2, ltr ? xOff : myWidth - xOff - icon.getIconWidth(), yPos);
            }
            // the icon reaches into the next column, so that cell is painted again
            if (xOff + icon.getIconWidth() < xSpanEnd || expColIndex + 1 >= table.getColumnCount()) continue;
            // The renderer is unwrapped so the fill uses the actual renderer's background before
            // the cell is painted over the overflowing icon.
            Component pComp = table.prepareRenderer(table.getCellRenderer(myRow, expColIndex + 1), myRow, expColIndex + 1);
            if (pComp instanceof RendererWrapper) {
                pComp = ((RendererWrapper)pComp).getActualRenderer();
            }
            g2.setColor(pComp.getBackground());
            Rectangle rect = table.getCellRect(myRow, expColIndex + 1, false);
            g2.fillRect(rect.x, rect.y, rect.width, rect.height);
            super.paintCell(g2, rect, myRow, expColIndex + 1);
        }
    }
}
