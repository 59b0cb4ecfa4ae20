/*
 * A navigation tree that selects which view is shown, with top-level entries acting as groups.
 * Selecting a top-level group collapses the others, expands it and moves the selection to the
 * child last chosen in it, or else to its first child. lastSelected records that choice for every
 * ancestor of the selected node. The settings object supplies the renderer, the width and the
 * orientation, and shows the view. Expansion behaviour is handed to an IndentedTree delegate.
 * RowHelper paints rounded row backgrounds and makes rows of expanded groups give no hover, press
 * or click response.
 */
package com.welneria.framework.gui.nodes;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.expansion.Expandable2;
import com.welneria.framework.gui.expansion.IndentedTree;
import com.welneria.framework.gui.expansion.TreeHover;
import com.jidesoft.navigation.NavigationTree;
import com.jidesoft.swing.NavigationComponentHelper;
import com.jidesoft.tooltip.ExpandedTip;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

@SuppressWarnings("serial")
public class ViewSelectorTree extends NavigationTree implements Expandable2
{
  public static final String NAME = "viewSelectorTree";

  public static final int DEFAULT_INDENT = 5;
  public static final int DEFAULT_PADDING  = 8;
  public static final int DEFAULT_BORDER = 2;

  /**
   * Every Expandable2 method forwards to this delegate; it is created last in the constructor,
   * after configuration and listeners.
   */
  private final TreeHover delegate;

  private int indent = DEFAULT_INDENT;
  /**
   * Set by the selection listener and checked by RowHelper.mousePressed; processMouseEvent clears
   * it before and after each event it dispatches, so a true value lasts only within that one
   * event.
   */
  private boolean suppressPress;
  private TreeBase settings;
  /**
   * Maps an ancestor node to the last selected node below it; keys are held weakly, so entries can
   * go away once nodes are no longer referenced.
   */
  private WeakHashMap<TreeNodeInfo,TreeNodeInfo> lastSelected = new WeakHashMap<TreeNodeInfo,TreeNodeInfo>();
  /**
   * True while this class changes the selection itself, so the selection listener ignores those
   * changes.
   */
  private boolean selecting;
  private RowHelper navigationHelper;

  public ViewSelectorTree(DefaultTreeModel model, TreeBase settings)
  {
    super(model);
    this.settings = settings;
    setName(NAME);
    configure();
    bindListeners();
    setExpandedTip(false);
    delegate = new IndentedTree(this);
  }

  @Override
  public void setExpansionEnabled(boolean expandEnabled) { delegate.setExpansionEnabled(expandEnabled); }

  @Override
  public boolean isExpansionActive() { return delegate.isExpansionActive(); }

  @Override
  public int getExpansionLevel() { return delegate.getExpansionLevel(); }

  @Override
  public void hideExpansion() { delegate.hideExpansion(); }

  @Override
  public void restoreExpansion() { delegate.restoreExpansion(); }

  @Override
  public void setExpansionHeight(int height) { delegate.setExpansionHeight(height); }

  @Override
  public void setExpansionLevel(int expansionLevel) { delegate.setExpansionLevel(expansionLevel); }

  @Override
  protected void processMouseWheelEvent(MouseWheelEvent e)
  {
    // Any open expansion is hidden before the wheel scrolls the tree.
    hideExpansion();
    super.processMouseWheelEvent(e);
  }

  public TreeBase getSettings()
  {
    return settings;
  }

  public void clearCache()
  {
    lastSelected.clear();
  }

  public int getIndent()
  {
    return indent;
  }

  public void setIndent(int indent)
  {
    this.indent = indent;
  }

  private void configure()
  {
    setOpaque(false);
    setRootVisible(false);
    // With a JTree row height of zero or less, the renderer sets each row's height.
    setRowHeight(0);
    setCellRenderer(settings.createCellRenderer());
    setBorder(createBorder());
    setFadeIcon(false);
    setShowsRootHandles(false);
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    SwingUtils.hideTreeSelectionPaint(this);
  }

  /**
   * 5 pixels top and bottom and DEFAULT_PADDING on each side; RowHelper.getRowBounds takes these
   * insets off the row width.
   */
  protected Border createBorder() {
    return BorderFactory.createEmptyBorder(5, DEFAULT_PADDING, 5, DEFAULT_PADDING);
  }

  private void bindListeners()
  {
    addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        int keyCode = e.getKeyCode();
        TreePath selPath = getSelectionPath();
        // Only unmodified keys with an existing selection are handled; up and down follow the
        // nodes' own previous and next entries, and the key is consumed even when there is no
        // neighbour.
        if (selPath != null && e.getModifiersEx() == 0) {
          if (keyCode == KeyEvent.VK_UP) {
            TreeNodeInfo prev = ((TreeNodeInfo)selPath.getLastPathComponent()).getPreviousEntry();
            if (prev != null) {
              selectNode(prev);
            }
            e.consume();
          } else if (keyCode == KeyEvent.VK_DOWN) {
            TreeNodeInfo next = ((TreeNodeInfo)selPath.getLastPathComponent()).getNextEntry();
            if (next != null) {
              selectNode(next);
            }
            e.consume();
          } else if (keyCode == KeyEvent.VK_HOME) {
            TreeNodeInfo first = (TreeNodeInfo)getRootNode().getFirstChild();
            // The remembered child of the first group is dropped, so selecting it lands on that
            // group's first child.
            forgetAndSelect(first);
            e.consume();
          } else if (keyCode == KeyEvent.VK_END) {
            TreeNodeInfo last = (TreeNodeInfo)getRootNode().getLastChild();
            forgetAndSelect(last);
            e.consume();
          }
        }
        super.keyPressed(e);
      }
    });
    addTreeSelectionListener(e -> {
      // Programmatic changes and cleared selections are ignored.
      if (selecting || getSelectionCount() == 0) {
        return;
      }
      TreePath path = e.getPath();
      suppressPress = true;
      TreeNodeInfo node = (TreeNodeInfo)path.getLastPathComponent();
      if (node.isTopLevel()) {
        // Every group is collapsed first, so a freshly selected group is always expanded and its
        // selection moves to the remembered child, or else to the first child.
        collapseAll();
        if (!isExpanded(path) && !node.isLeaf()) {
          expandPath(path);
          TreeNodeInfo chosenChild = lastSelected.get(node);
          if (chosenChild == null) {
            chosenChild = (TreeNodeInfo)node.getFirstChild();
          }
          selecting = true;
          setSelectionPath(new TreePath(chosenChild.getPath()));
          selecting = false;
          node = chosenChild;
        }
      } else {
        if (!isExpanded(path)) {
          // Path component 1 is the top-level ancestor, since component 0 is the hidden root;
          // every other group is collapsed.
          collapseExcept((TreeNodeInfo)path.getPathComponent(1));
        }
      }
      TreeNodeInfo child = node;
      // Records the selected node for each ancestor up to its top-level group: selecting C under B
      // under top-level A stores B→C and A→C.
      while (child != null && !child.isTopLevel()) {
        TreeNodeInfo parent = child.getParentEntry();
        lastSelected.put(parent, node);
        child = parent;
      }
      settings.showView(node.getView());
      hideExpandedTip();
    });
  }

  public void hideExpandedTip() {
    ExpandedTip expandedTip = ExpandedTip.getExpandedTip(this);
    if(expandedTip != null) {
      expandedTip.hideTip();
    }
  }

  private void forgetAndSelect(TreeNodeInfo node)
  {
    lastSelected.remove(node);
    selectNode(node);
  }

  @Override
  protected void processMouseEvent(MouseEvent event)
  {
    TreePath path = this.getPathForLocation(event.getX(), event.getY());
    boolean isExpandedGroup = isGroupExpanded(path);
    // Mouse events over an expanded group row are dropped, so clicking such a row neither selects
    // it nor collapses it.
    if (!isExpandedGroup) {
      suppressPress = false;
      try {
        super.processMouseEvent(event);
      } finally {
        suppressPress = false;
      }
    }
  }

  protected NavigationComponentHelper createNavigationHelper()
  {
    // Kept so getNavigationHelper can return it; that stays null until this method has run.
    navigationHelper = new RowHelper();
    return navigationHelper;
  }
  
  public RowHelper getNavigationHelper()
  {
    return navigationHelper;
  }

  @Override
  public Dimension getPreferredSize()
  {
    Dimension size = super.getPreferredSize();
    // Only the height comes from the tree itself; the width always comes from settings.
    size.width = settings.getPreferredWidth();
    return size;
  }

  private boolean isGroupExpanded(TreePath path)
  {
    if (path == null) {
      return false;
    }
    TreeNodeInfo node = (TreeNodeInfo)path.getLastPathComponent();
    // True only for an expanded group item that has children; a null path counts as not expanded.
    return node.getItem().isGroup() && node.getChildCount() > 0 && isExpanded(path);
  }

  private void collapseAll()
  {
    collapseExcept(null);
  }

  /**
   * Collapses every top-level child except top (a null top collapses all of them) and clears the
   * rollover row.
   */
  private void collapseExcept(TreeNodeInfo top)
  {
    TreeNodeInfo root = getRootNode();
    int n = root.getChildCount();
    for (int i = 0; i < n; i++) {
      TreeNodeInfo child = (TreeNodeInfo)root.getChildAt(i);
      if (child != top) {
        collapsePath(new TreePath(child.getPath()));
      }
    }
    setNavigationRolloverRow(-1);
  }

  private TreeNodeInfo getRootNode()
  {
    return (TreeNodeInfo)getModel().getRoot();
  }

  public void selectNode(TreeNodeInfo node)
  {
    showNode(node, false);
  }

  /**
   * Selects the node's selection target. When that path is hidden, the old selection is cleared
   * and all groups are collapsed under the selecting flag; the new selection then goes through the
   * listener normally. With force set, the tree is first scrolled to its bottom edge and then back
   * up to the top-level ancestor, which leaves that row at the top of the viewport.
   */
  public void showNode(TreeNodeInfo node, boolean force)
  {
    TreePath path = new TreePath(node.getSelectionTarget().getPath());
    boolean isCollapsed = !isVisible(path);
    if (isCollapsed) {
      selecting = true;
      clearSelection();
      collapseAll();
      selecting = false;
    }
    scrollPathToVisible(path);
    setSelectionPath(path);
    Rectangle bounds = getPathBounds(path);

    JScrollPane sp = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, this);

    if (force) {
      Rectangle rect = getBounds();
      scrollRectToVisible(new Rectangle(0, rect.height, 0, 0));
      node = findTopLevel(node);
      scrollPathToVisible(new TreePath(node.getPath()));
    } else if (bounds != null) {
      if (sp != null) {
        Rectangle rect = new Rectangle(sp.getViewport().getExtentSize());
        // When the row lies inside a viewport-sized rectangle at the tree origin, it can be seen
        // without scrolling, and the view is scrolled to SwingUtils.EMPTY_RECTANGLE.
        if (rect.contains(bounds)) {
          scrollRectToVisible(SwingUtils.EMPTY_RECTANGLE);
        }
      }
    }
    hideExpandedTip();
  }

  private TreeNodeInfo findTopLevel(TreeNodeInfo node)
  {
    // Returns null when no ancestor is top-level.
    while (node != null && !node.isTopLevel()) {
      node = node.getParentEntry();
    }
    return node;
  }

  public void removeEntriesFor(TreeNodeInfo node)
  {
    for (Map.Entry<TreeNodeInfo,TreeNodeInfo> entry : lastSelected.entrySet())
    {
      TreeNodeInfo val = entry.getValue();
      if (val == node) {
        lastSelected.remove(entry.getKey());
        // The loop stops right after the removal, because going on iterating after changing the
        // map would throw ConcurrentModificationException.
        break;
      }
    }
  }

  @Override
  public void setModel(TreeModel newModel)
  {
    super.setModel(newModel);
    // The JTree constructor calls setModel before this class's field initializers run, so
    // lastSelected can still be null here.
    if (lastSelected != null) {
      lastSelected.clear();
    }
  }

  @Override
  public void repaint(long time, int x, int y, int width, int height)
  {
    // The repaint area is widened by one pixel on each side: a request for (10, 20, 30, 40)
    // repaints (9, 19, 32, 42).
    super.repaint(time, x - 1, y - 1, width + 2, height + 2);
  }

  public int getTopLevelCount()
  {
    return getRootNode().getChildCount();
  }
  
  public class RowHelper extends NavigationTreeHelper
  {
    public RowHelper()
    {
      super(ViewSelectorTree.this);
    }

    @Override
    public void mousePressed(MouseEvent event)
    {
      if (!suppressPress) {
        super.mousePressed(event);
      }
    }

    @Override
    public int rowAtPoint(Point point)
    {
      // Rows of expanded groups report -1, so they get no rollover and no press target.
      int row = super.rowAtPoint(point);
      TreePath path = ViewSelectorTree.this.getPathForRow(row);
      boolean isExpandedGroup = isGroupExpanded(path);
      if (isExpandedGroup) {
        row = -1;
      }
      return row;
    }

    public void paintSelectedRow(Graphics g, JComponent c, int row)
    {
      Rectangle rect = getRowRect(c, row);
      // The emphasized background is used when the component has focus or is the delegate's row
      // pane.
      if (c.hasFocus() || isDelegateRow(c)) {
        SwingUtils.paintRoundedBackground(g, false, rect, true);
      } else {
        SwingUtils.paintRoundedBackground(g, false, rect, false);
      }
    }

    public void paintRolloverRow(Graphics g, JComponent c, int row)
    {
      Rectangle rect = getRowRect(c, row);
      SwingUtils.paintRoundedBackground(g, true, rect, false);
    }

    public Rectangle getRowRect(JComponent c, int row)
    {
      Rectangle rect = getRowBounds(row);
      // On the delegate's row pane, the row starts DEFAULT_BORDER from the top, and x is shifted
      // left by the row's x offset in the tree.
      if (isDelegateRow(c)) {
        rect.y = DEFAULT_BORDER;
        Rectangle bounds = ViewSelectorTree.this.getPathBounds(ViewSelectorTree.this.getPathForRow(row));
        if (bounds != null) {
          rect.x -= bounds.x;
        }
      }
      return rect;
    }

    // Whether the row is painted on the row pane of the indented tree delegate.
    private boolean isDelegateRow(JComponent c)
    {
      return c instanceof IndentedTree.RowPane;
    }

    @Override
    public Rectangle getRowBounds(int row)
    {
      // Insets the row by the border and by DEFAULT_BORDER vertically. In horizontal orientation,
      // a row that reaches past the usable width is widened: with insets of 8 and 8 and a width of
      // 200, the space is 184, and a row at x 20 with width 180 gives 200, so the nudge is 16.
      Insets insets = ViewSelectorTree.this.getBorder().getBorderInsets(ViewSelectorTree.this);
      Rectangle pathBounds = ViewSelectorTree.this.getRowBounds(row);
      int fuzz = pathBounds.width + pathBounds.x;
      int space = ViewSelectorTree.this.getWidth() - insets.left - insets.right;
      int nudge = 0;
      Rectangle bounds = super.getRowBounds(row);
      if (settings.getOrientation() == TreeBase.Orientation.HORIZONTAL && fuzz > space) {
        nudge = fuzz - space;
      }

      bounds.x += insets.left;
      bounds.width += -insets.left - insets.right + nudge;
      bounds.y += DEFAULT_BORDER;
      bounds.height -= 2 * DEFAULT_BORDER;
      return bounds;
    }
  }
}
