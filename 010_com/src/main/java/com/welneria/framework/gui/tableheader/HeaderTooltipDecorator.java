/*
 * Adds a help icon to table header labels whose table model supplies tooltip text through
 * HeaderTextModel, and shows that text only while the mouse is over the icon. getHeaderIcon
 * appends the icon and records whether the column has text. refreshTooltips installs one
 * HeaderTooltip per such column on the table header. Each tooltip's hit test maps the mouse point
 * to a column, rebuilds that column's usable header cell area, and asks the column's renderer
 * through isToolTipHit whether the point lies on the trailing icon. Tooltips keep the text they
 * were created with, so refreshTooltips must run again after the columns or model change.
 */
package com.welneria.framework.gui.tableheader;

import com.welneria.framework.gui.BlankIcon;
import com.welneria.framework.gui.CompositeIcon;
import com.welneria.framework.gui.HeaderTooltip;
import com.welneria.framework.gui.Icons;
import com.install4j.api.Util;
import com.jidesoft.grid.CellStyleTableHeader;
import com.jidesoft.grid.TableHeaderCellDecorator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class HeaderTooltipDecorator extends BaseHeaderRenderer implements HeaderTooltip.ToolTipHittable {
      /**
       * Trailing header icon: Icons.HELP_MAC on macOS, Icons.HELP elsewhere; its width also sets
       * the width of the hit zone in isToolTipHit.
       */
      private static final Icon sortIcon = Util.isMacOS() ? Icons.HELP_MAC : Icons.HELP;

      /**
       * 4x4 blank icon that separates an existing header icon from sortIcon.
       */
      private static final Icon spacerIcon = new BlankIcon(4, 4);

      private JTable table;

      /**
       * Set by each getHeaderIcon call, so it describes the column rendered last; isToolTipHit
       * reads it, so a hit test is only meaningful right after the same column was rendered.
       */
      private boolean hasHeaderText;

      /**
       * Tooltips currently installed on the table header, keyed by column; refreshTooltips
       * uninstalls and replaces all of them.
       */
      private Map<TableColumn, HeaderTooltip> columnTooltips = new HashMap<>();

      public HeaderTooltipDecorator(JTable table) {
         super(table);
         this.table = table;
      }

      @Override
      protected Icon getHeaderIcon(int columnIndex) {
         Icon icon = super.getHeaderIcon(columnIndex);
         // Columns whose model gives no tooltip text keep the base icon unchanged and get no help
         // icon.
         this.hasHeaderText = this.getHeaderText(columnIndex) != null;
         if (this.hasHeaderText) {
            // With a base icon the result is base icon, spacer, sortIcon in that order, so
            // sortIcon is last in either branch.
            return icon != null ? new CompositeIcon(icon, spacerIcon, sortIcon) : sortIcon;
         } else {
            return icon;
         }
      }

      private String getHeaderText(int columnIndex) {
         TableModel model = this.table.getModel();
         // Text comes only from a model implementing HeaderTextModel; any other model yields null,
         // which turns the icon and tooltip off for every column.
         return model instanceof HeaderTextModel ? ((HeaderTextModel)model).getColumnToolTip(columnIndex) : null;
      }

      // The tooltip is only triggered over the trailing icon of the header label
      @Override
      public boolean isToolTipHit(Point pt) {
         if (this.hasHeaderText) {
            DefaultTableCellRenderer headerRenderer = this.getLabelRenderer();
            // The icon ends the label, so the hit zone ends at the label's preferred width,
            // clamped to the maximum size the caller sets to the cell's usable area. Example:
            // preferred 120, maximum 100, icon 16 gives hits for 84 <= x < 100.
            int textBoundary = headerRenderer.getPreferredSize().width;
            Dimension maximumSize = headerRenderer.getMaximumSize();
            if (maximumSize != null) {
               textBoundary = Math.min(maximumSize.width, textBoundary);
            }

            int localX = pt.x;
            // pt is in label coordinates; createTooltip subtracts the cell origin and the
            // centering offset before calling.
            return localX >= textBoundary - sortIcon.getIconWidth() && localX < textBoundary;
         } else {
            return false;
         }
      }

      /**
       * Old tooltips are detached from the header first, then the map is rebuilt from the columns
       * now in the column model.
       */
      public void refreshTooltips() {
         for (HeaderTooltip tooltip : this.columnTooltips.values()) {
            tooltip.uninstall(this.table.getTableHeader());
         }

         this.columnTooltips.clear();
         Enumeration columns = this.table.getColumnModel().getColumns();

         while(columns.hasMoreElements()) {
            TableColumn column = (TableColumn)columns.nextElement();
            // Text is looked up by model index, so it stays with the column when columns move in
            // the view.
            String headerText = this.getHeaderText(column.getModelIndex());
            if (headerText != null) {
               // computeIfAbsent keeps the first tooltip if the same column object is met twice.
               this.columnTooltips.computeIfAbsent(column, (col) -> {
                  return this.createTooltip(headerText, this.table, column, col.getModelIndex());
               });
            }
         }
      }

      private HeaderTooltip createTooltip(String headerText, JTable table, TableColumn column, int columnIndex) {
         HeaderTooltip tooltip = new HeaderTooltip(headerText);
         JTableHeader header = table.getTableHeader();
         // The predicate gets points in header coordinates and decides whether this column's
         // tooltip should show.
         tooltip.install(header, (pt) -> {
            int computedView = table.columnAtPoint(pt);
            // Points outside every column, or over a column with another model index, never show
            // this column's tooltip.
            if (computedView >= 0) {
               if (columnIndex != table.convertColumnIndexToModel(computedView)) {
                  return false;
               }
            } else {
               return false;
            }

            TableCellRenderer renderer = this.getHeaderRenderer(table, column);
            if (!(renderer instanceof HeaderTooltip.ToolTipHittable)) {
               return false;
            } else {
               // Rendering the header cell prepares the renderer component for the hit test below;
               // row -1 is the header row.
               Component component = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, column.getModelIndex());
               Rectangle rectangle = header.getHeaderRect(computedView);
               // The cell is narrowed by two pixels and shifted right by one to leave out its
               // edges.
               --rectangle.width;
               --rectangle.width;
               ++rectangle.x;
               TableHeaderCellDecorator[] decorators;
               if (header instanceof CellStyleTableHeader) {
                  // shrink the cell to the area left by the header decorators
                  decorators = ((CellStyleTableHeader)header).getCellDecorators();

                  for (TableHeaderCellDecorator decorator : decorators) {
                     Insets insets = decorator.getInsets(null, header, columnIndex, rectangle);
                     if (insets != null) {
                        rectangle.x += insets.left;
                        rectangle.y += insets.top;
                        rectangle.width -= insets.left + insets.right;
                        rectangle.height -= insets.top + insets.bottom;
                     }
                  }
               }

               // The usable size becomes the component's maximum size, which isToolTipHit reads to
               // clamp its right edge; the finally block resets it to null even if the hit test
               // throws.
               component.setMaximumSize(rectangle.getSize());
               int offset = this.centerOffset(component, rectangle);

               boolean hit;
               try {
                  hit = ((HeaderTooltip.ToolTipHittable)renderer).isToolTipHit(new Point(pt.x - rectangle.x - offset, pt.y - rectangle.y));
               } finally {
                  component.setMaximumSize(null);
               }

               return hit;
            }
         });
         return tooltip;
      }

      // Horizontal offset of a centered label inside its header cell
      private int centerOffset(Component renderer, Rectangle cellRect) {
         // Alignment 0 is SwingConstants.CENTER; a 100 px cell with a 60 px label gives an offset
         // of 20, and a label wider than its cell gives a negative one.
         if (renderer instanceof JLabel && ((JLabel)renderer).getHorizontalAlignment() == 0) {
            int prefWidth = renderer.getPreferredSize().width;
            return (cellRect.width - prefWidth) / 2;
         } else {
            return 0;
         }
      }

      private TableCellRenderer getHeaderRenderer(JTable table, TableColumn column) {
         // A column's own header renderer wins; otherwise the header's default renderer is used.
         TableCellRenderer renderer = column.getHeaderRenderer();
         if (renderer != null) {
            return renderer;
         } else {
            JTableHeader header = table.getTableHeader();
            return header.getDefaultRenderer();
         }
      }
   }
