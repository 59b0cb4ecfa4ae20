/*
 * Static JTree helpers. Some capture which paths are expanded or collapsed. Others replay saved
 * paths onto a tree, passing each through a TreePathMapper that finds its counterpart in the
 * current model. TreeCellRendererPanel wraps a DefaultTreeCellRenderer: it copies its colors and
 * border, puts the right icon on a subclass-supplied label and paints the background itself,
 * leaving the icon area bare. MultiColumnRenderer builds on it to show a String[] value as a row
 * of labels.
 */
package com.app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeUtils
{
  /**
   * Measured once when the class loads, as the preferred height of a label holding a single space.
   */
  public static final int LABEL_HEIGHT;

  /**
   * Shared, unmodifiable result for a null tree or an unexpanded root, so callers must not add to
   * it.
   */
  private static List<TreePath> EMPTY_PATHS = Collections.unmodifiableList(new ArrayList<TreePath>());

  static
  {
    JLabel l = new JLabel(" ");
    LABEL_HEIGHT = l.getPreferredSize().height;
  }

  private TreeUtils()
  {
  }

  public static List<TreePath> getExpandedPaths(JTree tree)
  {
    return getExpandedPathsUnder(tree, null);
  }

  /**
   * Always enumerates from the tree's own root; start only re-roots each result. With start [A, B]
   * and an expanded path [R, X, Y], the copy is A, B, X, Y without R, of length 2 + 3 - 1 = 4.
   */
  public static List<TreePath> getExpandedPathsUnder(JTree tree, TreePath start)
  {
    if (tree == null)
      return EMPTY_PATHS;

    List<TreePath> list = new LinkedList<TreePath>();

    Enumeration<TreePath> e = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
    // getExpandedDescendants gives null when the root itself is not expanded.
    if (e == null)
      return EMPTY_PATHS;
    while (e.hasMoreElements())
    {
      TreePath path = e.nextElement();
      if (start != null)
      {
        int startItems = start.getPathCount();
        int pathItems = path.getPathCount();

        Object[] pathObjects = new Object[startItems + pathItems - 1];
        System.arraycopy(start.getPath(), 0, pathObjects, 0, startItems);
        System.arraycopy(path.getPath(), 1, pathObjects, startItems, pathItems - 1);

        path = new TreePath(pathObjects);
      }

      list.add(path);
    }

    return list;
  }

  /**
   * Visits the children of each expanded node and keeps those that have children of their own yet
   * are collapsed. Collapsed nodes below a collapsed parent are therefore not listed. Nodes must
   * be TreeNodes and children DefaultMutableTreeNodes, or the casts throw.
   */
  public static List<TreePath> getCollapsedPaths(JTree tree)
  {
    if (tree == null)
      return EMPTY_PATHS;

    List<TreePath> list = new LinkedList<TreePath>();

    Enumeration<TreePath> e = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
    if (e == null)
      return EMPTY_PATHS;
    while (e.hasMoreElements())
    {
      TreePath obj = e.nextElement();
      TreeNode n = (TreeNode) obj.getLastPathComponent();
      Enumeration<?> en = n.children();
      while (en.hasMoreElements())
      {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode) en.nextElement();
        TreePath path = new TreePath(child.getPath());

        if (child.getChildCount() > 0 && tree.isCollapsed(path))
          list.add(path);
      }
    }

    return list;
  }

  /**
   * Each saved path is translated into the current model by the mapper. A null result means there
   * is no counterpart, and that path is skipped.
   */
  public static void expandMapped(JTree tree, List<TreePath> paths, TreePathMapper mapper)
  {
    for (TreePath path : paths)
    {
      path = mapper.map(path, tree.getModel());
      if (path != null)
        tree.expandPath(path);
    }
  }

  /**
   * Adds to the existing selection rather than replacing it. Returns the mapped path, or null when
   * the input is null or cannot be mapped.
   */
  public static TreePath selectMapped(JTree tree, TreePath path, TreePathMapper mapper)
  {
    if (path == null)
      return null;

    path = mapper.map(path, tree.getModel());
    if (path != null)
    {
      tree.addSelectionPath(path);
      return path;
    }

    return null;
  }

  /**
   * General form of expandMapped that runs the action on every path the mapper can translate.
   */
  public static void applyMapped(JTree tree, List<TreePath> paths, TreePathMapper mapper, TreePathAction action)
  {
    for (TreePath path : paths)
    {
      path = mapper.map(path, tree.getModel());
      if (path != null)
        action.accept(path);
    }
  }

  public static interface TreePathAction
  {
    public void accept(TreePath path);
  }

  public static interface TreePathMapper
  {
    public TreePath map(TreePath path, TreeModel model);
  }

  /**
   * Renders a String[] value as columnCount side-by-side labels; a String value falls back to the
   * plain delegate renderer. fonts, foregrounds and each value need at least columnCount entries.
   * A null font keeps the label's default, and a null foreground uses the delegate's.
   */
  public static class MultiColumnRenderer extends TreeCellRendererPanel
  {
    private Color[] foregrounds;
    private int columnCount;
    private JLabel[] labels;

    public MultiColumnRenderer(int columnCount, Font[] fonts, Color[] foregrounds)
    {
      this.columnCount = columnCount;
      this.foregrounds = foregrounds;
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

      labels = new JLabel[columnCount];
      for (int i = 0; i < columnCount; i++)
      {
        labels[i] = new JLabel(" ");
        if (fonts[i] != null)
          labels[i].setFont(fonts[i]);
        add(labels[i]);
      }
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
        boolean hasFocus)
    {
      // The superclass call configures the delegate and puts the node icon on the first column's
      // label before the value type is checked.
      super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      DefaultTreeCellRenderer dtcrc = getRenderer();
      if (value instanceof String)
        return dtcrc;

      String[] values = (String[]) value;
      for (int i = 0; i < columnCount; i++)
      {
        JLabel l = labels[i];

        l.setText(values[i]);
        l.setBackground(dtcrc.getBackground());
        l.setEnabled(tree.isEnabled());
        setEnabled(false);

        if (foregrounds[i] != null)
          l.setForeground(foregrounds[i]);
        else
          l.setForeground(dtcrc.getForeground());
      }

      return this;
    }

    protected JLabel getLabel()
    {
      return labels[0];
    }

    /**
     * Sum of the column widths plus 3, at the first label's height: widths of 40, 60 and 25 give
     * 128.
     */
    public Dimension getPreferredSize()
    {
      int width = 0;
      for (JLabel l : labels)
        width += l.getPreferredSize().width;

      return new Dimension(width + 3, labels[0].getPreferredSize().height);
    }
  }

  /**
   * Base for panel renderers that take icons, colors and border from an internal
   * DefaultTreeCellRenderer. Subclasses supply the label that carries the icon.
   */
  public static abstract class TreeCellRendererPanel extends JPanel implements TreeCellRenderer
  {
    private DefaultTreeCellRenderer renderer;
    private boolean selected;
    protected boolean hasFocus;

    public TreeCellRendererPanel()
    {
      renderer = new DefaultTreeCellRenderer();
      // Not opaque, so JPanel does not fill the whole cell; paint draws the background itself.
      setOpaque(false);
    }

    public void setOpenIcon(Icon icon)
    {
      renderer.setOpenIcon(icon);
    }

    public Icon getOpenIcon()
    {
      return renderer.getOpenIcon();
    }

    public void setClosedIcon(Icon icon)
    {
      renderer.setClosedIcon(icon);
    }

    public Icon getClosedIcon()
    {
      return renderer.getClosedIcon();
    }

    public void setLeafIcon(Icon icon)
    {
      renderer.setLeafIcon(icon);
    }

    public Icon getLeafIcon()
    {
      return renderer.getLeafIcon();
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
        boolean hasFocus)
    {
      this.hasFocus = hasFocus;
      this.selected = selected;

      JComponent c = (JComponent) renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      //
      //  In a delegate renderer like this you need to copy these properties
      //  from the delegate's component.
      setBackground(c.getBackground());
      setBorder(c.getBorder());

      JLabel l = getLabel();
      // In a disabled tree the icon is set as the disabled icon, chosen by leaf first, then
      // expanded, then closed.
      if (!tree.isEnabled())
      {
        setEnabled(false);
        if (leaf)
          l.setDisabledIcon(renderer.getLeafIcon());
        else if (expanded)
          l.setDisabledIcon(renderer.getOpenIcon());
        else
          l.setDisabledIcon(renderer.getClosedIcon());
      }
      else
      {
        setEnabled(true);
        if (leaf)
          l.setIcon(renderer.getLeafIcon());
        else if (expanded)
          l.setIcon(renderer.getOpenIcon());
        else
          l.setIcon(renderer.getClosedIcon());
      }
      setComponentOrientation(tree.getComponentOrientation());

      return this;
    }

    protected DefaultTreeCellRenderer getRenderer()
    {
      return renderer;
    }

    protected abstract JLabel getLabel();

    /**
     * Uses the selection color when selected. Otherwise it uses the non-selection color, or the
     * copied panel background when that color is null. Then it draws the focus rectangle in the
     * border selection color and finally lets super.paint draw the labels on top.
     */
    public void paint(Graphics g)
    {
      Color bColor;
      if (selected)
        bColor = renderer.getBackgroundSelectionColor();
      else
      {
        bColor = renderer.getBackgroundNonSelectionColor();
        if (bColor == null)
          bColor = getBackground();
      }

      // Leave the area under the icon unpainted.
      int offset = -1;
      if (bColor != null)
      {
        offset = getIconSpace();
        g.setColor(bColor);

        // Left to right, the fill starts after the icon space. Right to left, it starts at 0 and
        // stops short of it. A width of 100 with an icon space of 19 fills x from 19 to 98.
        if (getComponentOrientation().isLeftToRight())
          g.fillRect(offset, 0, getWidth() - 1 - offset, getHeight());
        else
          g.fillRect(0, 0, getWidth() - 1 - offset, getHeight());
      }

      if (hasFocus)
      {
        // offset is still -1 only when no background was filled, so the icon space is measured
        // here instead.
        if (offset == -1)
          offset = getIconSpace();
        Color bsColor = renderer.getBorderSelectionColor();
        if (bsColor != null)
        {
          g.setColor(bsColor);
          if (getComponentOrientation().isLeftToRight())
            g.drawRect(offset, 0, getWidth() - 1 - offset, getHeight() - 1);
          else
            g.drawRect(0, 0, getWidth() - 1 - offset, getHeight() - 1);
        }
      }

      super.paint(g);
    }

    /**
     * Icon width plus the icon-text gap less one, or 0 when the label has no icon or no text. A
     * 16-pixel icon with a gap of 4 gives 19.
     */
    private int getIconSpace()
    {
      Icon icon = getLabel().getIcon();
      int size = 0;
      if (icon != null && getLabel().getText() != null)
      {
        // Width of the icon plus the gap before the text.
        size = icon.getIconWidth() + Math.max(0, getLabel().getIconTextGap() - 1);
      }
      return size;
    }

    /**
     * Renderer output is only stamped onto the tree, so these repaint requests are ignored.
     */
    public void repaint(long tm, int x, int y, int width, int height)
    {
    }

    public void repaint(Rectangle r)
    {
    }
  }
}
