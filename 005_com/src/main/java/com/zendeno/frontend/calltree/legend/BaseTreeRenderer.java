/*
 * Renders nodes of a call-tree legend inside a tree table, and treats a node differently depending
 * on how deep it sits. A node directly under the root gets the first value column prepared for it,
 * children collected by the subclass hook `collectChildren`, and one icon from `getIconFor` for
 * all of its states. Deeper nodes just expose their user object. `createValue` fills the bar
 * statistics of the bar column through the overridable `setValue` hook. `collectNodes` makes the
 * same depth split and tags the set with `TOP_LABEL` or `NESTED_LABEL`.
 */
package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.gui.quicksearch.TreeTableCellRenderer;
import com.welneria.framework.gui.treetable.TreeTable;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.frontend.tree.legend.SelectableIcon;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class BaseTreeRenderer
    extends TreeTableCellRenderer
    implements SelectableIcon {
  /**
   * Default icon returned by `getIconFor`, loaded once when the class is initialised.
   */
  public static final Icon HOTSPOT_ICON = DialogUtil.getIcon("hotspot_16.png");
  /**
   * Marker that `collectNodes` adds for nodes directly under the root; `NESTED_LABEL` below marks
   * every deeper node.
   */
  public static final String TOP_LABEL = "Top";
  public static final String NESTED_LABEL = "Nested";

  public BaseTreeRenderer(TreeTable treeTable, TreeCellRenderer treeCellRenderer) {
    super(treeTable, treeCellRenderer);
  }

  /**
   * Hook for nodes directly under the root: `getChildValues` passes a fresh empty list, and
   * whatever is added here comes back as the returned array.
   */
  protected abstract void collectChildren(Object node, JTree jTree, ArrayList<Object> children);

  public BarCellRenderer getColumnRenderer() {
    // `getTableColumn(1)` resolves to view column 2, whose renderer must be a `BarCellRenderer`,
    // or the cast fails.
    return (BarCellRenderer) this.getTableColumn(1).getCellRenderer();
  }

  // The first column of the table holds the tree itself
  protected TableColumn getTableColumn(int n) {
    // Example: n = 0 gives view column 1, the first column after the tree.
    return this.getTable().getColumnModel().getColumn(n + 1);
  }

  @Override
  public Object getChildValues(Object object, JTree jTree) {
    // The value must be a `DefaultMutableTreeNode`, or the cast fails.
    DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode) object;
    TreeNode treeNode = defaultMutableTreeNode.getParent();
    // The root has no parent and yields no values.
    if (treeNode == null) {
      return null;
    }
    // Direct children of the root show the values of all columns
    if (treeNode.getParent() == null) {
      this.prepareColumn(object, this.getTableColumn(0));
      ArrayList<Object> arrayList = new ArrayList<>();
      this.collectChildren(object, jTree, arrayList);
      // The same icon goes to the collapsed, expanded and leaf slots, so a top-level node keeps
      // one icon whether it is open or shut.
      this.applyIcon(this.getIconFor(object));
      return arrayList.toArray();
    }
    // Nodes two or more levels down show their user object unchanged.
    return defaultMutableTreeNode.getUserObject();
  }

  private void applyIcon(Icon icon) {
    this.setCollapsedIcon(icon);
    this.setExpandedIcon(icon);
    this.setNodeIcon(icon);
  }

  /**
   * Overridable per node; also used by `collectNodes` and, by default, by `getNodeLabel`.
   */
  protected Icon getIconFor(Object object) {
    return HOTSPOT_ICON;
  }

  @Override
  protected Object createValue(JTree jTree, Object object, int n, Object object2) {
    // Only column index 1 gets bar statistics: the renderer's `BarStats` is filled from the
    // numeric value and returned in place of the raw value; other columns fall through to the
    // superclass.
    if (n == 1) {
      BarCellRenderer.BarStats barStats = this.getColumnRenderer().getValues();
      this.setValue(barStats, jTree, object, this.toLong(object2));
      return barStats;
    }
    return super.createValue(jTree, object, n, object2);
  }

  /**
   * Accepts only `Long` or `Integer`, widening an `Integer` (42 becomes 42L); any other class
   * raises `IllegalStateException` naming that class.
   */
  private long toLong(Object object) {
    if (object instanceof Long) {
      return (Long) object;
    }
    if (object instanceof Integer) {
      return (Integer) object;
    }
    throw new IllegalStateException("Not a valid number class: " + object.getClass());
  }

  /**
   * Hook: by default only the number is stored, but subclasses get the tree and node to set more
   * on the same stats object.
   */
  protected void setValue(BarCellRenderer.BarStats barStats, JTree jTree, Object object, long l) {
    barStats.setValue(l);
  }

  @Override
  public String getToolTip(TreePath treePath, Rectangle rectangle, MouseEvent mouseEvent) {
    // Builds the renderer component for the hovered node as unselected, collapsed, non-leaf, row
    // 0, unfocused, only to ask it for a tooltip; a `ToolTipComponent` decides from the mouse
    // event and cell bounds, anything else gets the framework default.
    Component component = this.getTreeCellRendererComponent(this.getTree(), treePath.getLastPathComponent(), false, false, false, 0, false);
    if (component instanceof ToolTipComponent) {
      return ((ToolTipComponent) component).getToolTipText(mouseEvent, rectangle);
    }
    return super.getToolTip(treePath, rectangle, mouseEvent);
  }

  @Override
  public void collectNodes(DefaultMutableTreeNode defaultMutableTreeNode, Set<Object> set) {
    // Same depth test as `getChildValues`: the parent exists and is the root.
    if (defaultMutableTreeNode.getParent() != null && defaultMutableTreeNode.getParent().getParent() == null) {
      this.getColumnRenderer().collectIcons(set);
      set.add(this.getNodeLabel(defaultMutableTreeNode));
      // The icon is added wrapped in a one-element list, so the set holds a list object here
      // rather than the bare icon.
      set.add(new ArrayList<Object>(Collections.singleton(this.getIconFor((Object) defaultMutableTreeNode))));
      set.add(TOP_LABEL);
    } else {
      // For deeper nodes, the delegate renderer contributes only if it implements
      // `SelectableIcon`; `NESTED_LABEL` is added either way.
      TreeCellRenderer treeCellRenderer = this.getDelegateRenderer();
      if (treeCellRenderer instanceof SelectableIcon) {
        ((SelectableIcon) treeCellRenderer).collectNodes(defaultMutableTreeNode, set);
      }
      set.add(NESTED_LABEL);
    }
  }

  protected Object getNodeLabel(DefaultMutableTreeNode defaultMutableTreeNode) {
    // By default the label is the node's icon, so the set receives that icon both bare and inside
    // the list.
    return this.getIconFor((Object) defaultMutableTreeNode);
  }
}
