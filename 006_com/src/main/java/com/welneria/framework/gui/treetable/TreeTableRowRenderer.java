/*
 * Draws a node whose user object is an Object[] as a row of JLabel renderers, one per table
 * column, laid out left to right with a fixed gap and each sized to its column width. Renderers
 * are keyed by column model index. They are rebuilt from the owner's hidden table column model on
 * construction, and again on the next render after markDirty. Nodes whose user object is not an
 * array go to the wrapped tree renderer. TreeColumnHighlighter reaches the per-column labels
 * through getColumnComponent.
 */
package com.welneria.framework.gui.treetable;

import com.welneria.framework.gui.TreeCellRendererPanel;
import com.jidesoft.grid.StyledTableCellRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class TreeTableRowRenderer extends TreeCellRendererPanel {
  /**
   * Pixels between column labels; it is also subtracted from each label width and added after the
   * column 0 icon.
   */
  public static final int DEFAULT_GAP = 2;

  private JTable table;
  /**
   * Maps Integer model index to TableCellRenderer; HashMap order is not column order, and the
   * visual order comes from the add calls in rebuildColumns.
   */
  private Map renderers = new HashMap();
  private AbstractTreeTable owner;
  private TreeCellRenderer treeRenderer;
  private boolean dirty;

  public TreeTableRowRenderer(AbstractTreeTable owner, TreeCellRenderer treeRenderer) {
      this.owner = owner;
      this.treeRenderer = treeRenderer;
      // The owner's table must already exist, and AbstractTreeTable.setupTable creates it before
      // calling createRenderer.
      table = owner.getTable();
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      rebuildColumns();
  }

  public void rebuildColumns() {
      int i;
      removeAll();
      renderers.clear();

      TableColumnModel tableColumnModel = table.getColumnModel();

      // Starts at 1 to skip view column 0, the indent column.
      for (i = 1; i < tableColumnModel.getColumnCount(); i++) {
          TableColumn col = tableColumnModel.getColumn(i);
          // The identifier becomes the Integer model index, so table.getColumn(column) at render
          // time finds the column by that key.
          col.setIdentifier(col.getModelIndex());
          TableCellRenderer renderer = col.getCellRenderer();
          if (renderer == null)
              renderer = createCellRenderer();
          renderers.put(col.getModelIndex(), renderer);
          // Every renderer, whether configured or created here, must be a JLabel for this cast.
          JLabel component = (JLabel) renderer;
          component.setOpaque(false);

          // Struts go only between labels: n columns get n-1 struts, which matches the gap count
          // in getPreferredSize.
          if (i > 1)
              add(Box.createHorizontalStrut(DEFAULT_GAP));

          add(component);
      }
  }

  protected TableCellRenderer createCellRenderer() {
      return new StyledTableCellRenderer();
  }

  public AbstractTreeTable getOwner() {
      return owner;
  }

  /**
   * Returns the configured renderer component.
   */
  public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

      if (dirty) {
          rebuildColumns();
          dirty = false;
      }

      if (value == null) {
          return this;
      }

      Object userObject = getNodeValue(value, tree);
      if (userObject instanceof Object[]) {
          Object[] data = (Object[]) userObject;

          super.getTreeCellRendererComponent(tree, userObject, selected, expanded, leaf, row, hasFocus);

          for (Iterator it = renderers.entrySet().iterator(); it.hasNext();) {
              Map.Entry entry = (Map.Entry) it.next();
              TableCellRenderer r = (TableCellRenderer) entry.getValue();
              int column = ((Integer) entry.getKey()).intValue();

              // A short array yields null for the missing columns; with 3 entries, model column 4
              // gets null.
              Object valueForCell = column < data.length ? getCellValue(tree, value, column, data[column]) : null;
              r.getTableCellRendererComponent(table, valueForCell, false, false, row, column);
              JLabel label = (JLabel) r;

              label.setForeground(getRenderer().getForeground());

              label.setEnabled(tree.isEnabled());

              // Reset before measuring, so the label reports its natural height instead of the
              // size fixed on the previous row.
              label.setPreferredSize(null);
              if (label instanceof StyledTableCellRenderer) {
                  ((StyledTableCellRenderer) label).setIgnoreColorSettings(selected);
              }

              Dimension d = label.getPreferredSize();
              // Width is the column width minus the gap; a 100-wide column gives 98, and the
              // height stays natural.
              d.width = table.getColumn(column).getWidth() - DEFAULT_GAP;

              if (column == 0 && label.getIcon() != null) {
                  // The column 0 label grows by its icon plus the gap, so the icon does not take
                  // text space; a 16-pixel icon gives 98 + 16 + 2 = 116.
                  d.width += label.getIcon().getIconWidth() + DEFAULT_GAP;
              }

              // Setting all four sizes to d keeps BoxLayout from stretching or shrinking the
              // label.
              label.setPreferredSize(d);
              label.setMinimumSize(d);
              label.setMaximumSize(d);
              label.setSize(d);
          }

          // The panel is laid out again right away, so the resized labels take their positions
          // before the panel is returned.
          invalidate();
          validate();

          return this;
      }

      // Non-array user objects are drawn entirely by the wrapped tree renderer.
      return treeRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
  }

  public void setTreeRenderer(TreeCellRenderer treeRenderer) {
      this.treeRenderer = treeRenderer;
  }

  public Dimension getPreferredSize() {
      int w;
      // Total gap width between labels: 5 columns give 4 gaps of 2, which is 8, and each label's
      // preferred width is then added.
      w = (renderers.size() - 1) * DEFAULT_GAP;

      for (Iterator it = renderers.values().iterator(); it.hasNext();) {
          JLabel r = (JLabel) it.next();
          w += r.getPreferredSize().width;
      }

      // need a little space at the end
      return new Dimension(w + (DEFAULT_GAP + 1), getLabel().getPreferredSize().height);
  }

  /**
   * Returns component from renderer  list
   *
   * @param columnModelIndex table column index
   * @return the renderer component of the column, or null if there is none
   */
  protected JComponent getColumnComponent(int columnModelIndex) {
      // The int key is autoboxed to match the Integer keys; a column that is not present returns
      // null.
      return (JComponent) renderers.get(columnModelIndex);
  }

  /**
   * Returns permanent table reference.
   *
   * @return the table which child of the tree rendered belongs to
   */
  protected JTable getTable() {
      return table;
  }

  public Object getNodeValue(Object value, JTree tree) {
      // Expects DefaultMutableTreeNode values; subclasses with other node types override this.
      return ((DefaultMutableTreeNode) value).getUserObject();
  }

  @Override
  protected JLabel getLabel() {
      // Renderer of model column 0, also used for the row height in getPreferredSize; null if
      // there is no column with model index 0.
      return (JLabel) renderers.get(0);
  }

  public Collection getRenderers() {
      return renderers.values();
  }

  /**
   * Allows overriding classes to change a cell's translate value.
   * Default implementation is to just return cellValue as is.
   */
  protected Object getCellValue(JTree tree, Object treeNodeValue, int column, Object cellValue) {
      // Hook called per cell before rendering; for example, a subclass could format data[column]
      // differently.
      return cellValue;
  }

  public void markDirty() {
      // Only flags the change; the rebuild happens on the next getTreeCellRendererComponent call.
      dirty = true;
  }

  public String getTipText(TreePath path, Rectangle pathBounds, MouseEvent evt) {
      return null;
  }
}
