/*
 * Runnable sample of AbstractTreeTable: a five-column model and a tree whose three top-level nodes
 * each hold an Object[] with one value per column, shown in a frame. TreeTableRowRenderer draws
 * those nodes as table rows, while their plain string children go to the fallback tree renderer.
 * Putting the tree in a JScrollPane lets HierarchyWatcher attach the header above it.
 */
package com.welneria.framework.gui.treetable;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class TreeTableDemo extends AbstractTreeTable
{
  public TreeTableDemo(TreeModel treeModel)
  {
    super(treeModel);
  }

  /**
   * Implements abstract method to return the column layout.
   */
  protected TableColumnModel createColumnModel()
  {
    // setupIndentColumn adds the indent column in front of these, so the table ends up with six
    // columns, the indent column first.
    final DefaultTableColumnModel cm = new DefaultTableColumnModel();

    // Model index 0, width 100; its label is the one getLabel returns and the one widened by the
    // icon width.
    TableColumn col = new TableColumn(0, 100);
    col.setHeaderValue("Test 1");
    cm.addColumn(col);

    col = new TableColumn(1, 200);
    col.setHeaderValue("Test 2");
    cm.addColumn(col);

    col = new TableColumn(2);
    col.setHeaderValue("Test 3");
    // An unbounded maximum lets AUTO_RESIZE_SUBSEQUENT_COLUMNS give the spare width to these
    // columns.
    col.setMaxWidth(Integer.MAX_VALUE);
    // Borrows the renderer a plain JTable uses for Number values; it is JLabel-based, as the row
    // renderer's casts require.
    Object o = new JTable().getDefaultRenderer(Number.class);
    col.setCellRenderer((TableCellRenderer) o);
    cm.addColumn(col);

    col = new TableColumn(3);
    col.setHeaderValue("Test 3");
    col.setMaxWidth(Integer.MAX_VALUE);
    cm.addColumn(col);

    col = new TableColumn(4);
    col.setHeaderValue("Test 3");
    col.setMaxWidth(Integer.MAX_VALUE);
    cm.addColumn(col);

    return cm;
  }

  public static void main(String args[])
  {
    JFrame f = new JFrame();
    f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    Container con = f.getContentPane();
    con.setLayout(new BorderLayout());

    // The sample model comes from installHover below.
    TreeTableDemo tt = new TreeTableDemo(installHover());
    // The scroll pane gives the tree a JViewport parent, so HierarchyWatcher can place the header.
    JScrollPane jsp = new JScrollPane(tt);
    con.add(jsp, BorderLayout.CENTER);

    f.setSize(600, 400);
    f.setVisible(true);
  }

  protected static TreeModel installHover()
  {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("JTree");

    // Five entries, one for each of model columns 0 to 4; 973, for example, lands in column 2 and
    // is drawn by the Number renderer.
    DefaultMutableTreeNode colors = new DefaultMutableTreeNode(new Object[]
    { "colors", "test", 973, "khj", "kjh" });
    root.add(colors);

    // Plain strings rather than arrays, so these children are drawn by the fallback tree renderer
    // and count as non-table rows in the highlighter.
    colors.add(new DefaultMutableTreeNode(
        "blue blue blue blue blue blue blue blue "));
    colors.add(new DefaultMutableTreeNode("violet"));
    colors.add(new DefaultMutableTreeNode(
        "red red red red red red red red red red red red red red"));
    colors.add(new DefaultMutableTreeNode("yellow"));

    DefaultMutableTreeNode sports = new DefaultMutableTreeNode(new Object[]
    { "sports", "iuzzz", 123123, "kjkkkk", "qweqwe" });
    root.add(sports);

    sports.add(new DefaultMutableTreeNode("basketball"));
    sports.add(new DefaultMutableTreeNode("soccer"));
    sports.add(new DefaultMutableTreeNode("football"));
    sports.add(new DefaultMutableTreeNode("hockey"));

    DefaultMutableTreeNode food = new DefaultMutableTreeNode(new Object[]
    { "food", "lwl", 33, "9872 kjh", "kjhhhh" });
    root.add(food);

    food.add(new DefaultMutableTreeNode("hot dogs"));
    food.add(new DefaultMutableTreeNode("pizza"));
    food.add(new DefaultMutableTreeNode("ravioli"));
    food.add(new DefaultMutableTreeNode("bananas"));

    // A DefaultTreeModel is needed, because refreshNodes casts the model to that type.
    return new DefaultTreeModel(root);
  }

}
