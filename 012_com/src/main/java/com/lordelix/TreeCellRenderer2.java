/*
 * Renders the tree column of a TreeTable2 as a panel that draws indentation, connecting lines and
 * an expand/collapse handle on the left, with a delegate component from a RendererFactory to their
 * right. Each render call stores the table, row, leaf and expanded state in fields, and the inner
 * NodeIcon reads them to compute its indent and choose the handle icon, so its update must follow
 * those assignments. Layout, preferred size and painting all take their left offset from the
 * NodeIcon width, and isHandleHit repeats the same geometry so mouse handlers can tell whether a
 * press landed on the handle.
 */
package com.lordelix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

class TreeCellRenderer2 extends JPanel implements TableCellRenderer {
    private RendererFactory factory;
    /**
     * Handle and indent icon; replaced by loadDefaults on each updateUI and recomputed by update
     * on each render.
     */
    private NodeIcon icon;
    private Border border;
    /**
     * Its width is the indent unit for tree lines; it is loaded in the constructor and not
     * refreshed on a UI change.
     */
    private Icon leafIcon;
    private boolean paintLines;
    private Color lineColor;
    private int iconGap;
    private TreeTable2 table;
    /**
     * Per-render state written by getTableCellRendererComponent and read by NodeIcon through the
     * static accessors and by paintComponent.
     */
    private int row;
    private boolean leaf;
    private boolean expanded;
    /**
     * From Tree.lineTypeDashed; when true, lines are drawn as single-pixel dots two pixels apart.
     */
    private boolean dashed;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setBorder(border);
        // The cast assumes the owning table is a TreeTable2 and fails for any other JTable.
        this.table = (TreeTable2) table;
        this.row = row;
        leaf = this.table.isLeafRow(row);
        expanded = this.table.isRowExpanded(row);
        Component renderer = factory.getRendererComponent(this.table, value, isSelected, expanded, leaf, row, hasFocus);
        // The delegate stays the panel's only child and is swapped only when the factory returns a
        // different component, so a reused instance such as DefaultRenderer is not removed and
        // re-added per cell.
        if (getComponentCount() == 0 || getComponent(0) != renderer) {
            if (getComponentCount() > 0) {
                remove(0);
            }
            add(renderer);
        }
        // The panel's own empty border supplies the padding; a border on the delegate would add a
        // second one inside the cell.
        if (renderer instanceof JComponent) {
            ((JComponent) renderer).setBorder(null);
        }
        // Must run after row, leaf and expanded are set above, because update reads them.
        icon.update();
        // Copying the delegate's background makes the strip behind the handle match the selection
        // or normal color.
        setBackground(renderer.getBackground());
        return this;
    }

    public void doLayout() {
        if (getComponentCount() > 0) {
            Component delegate = getComponent(0);
            Insets insets = getInsets();
            // Example: left inset 1, icon width 32 and gap 4 give x = 37; in a 200-pixel cell with
            // right inset 1 the delegate gets width 162.
            int x = insets.left + icon.getIconWidth() + iconGap;
            int y = insets.top;
            int width = getWidth() - x - insets.right;
            int height = getHeight() - insets.top - insets.bottom;
            delegate.setBounds(x, y, width, height);
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Lines are drawn first so the handle icon is painted over them where they cross.
        if (paintLines) {
            paintTreeLines(g, table, row);
        }
        int x = 0;
        // The handle strip starts at x 0, ignoring the left inset, and is centered vertically.
        int y = (getHeight() - icon.getIconHeight()) / 2;
        icon.paintIcon(this, g, x, y);
    }

    public Dimension getPreferredSize() {
        // The panel's own preferred size comes from its layout manager and the delegate; the
        // handle strip and gap are added to its width.
        Dimension size = super.getPreferredSize();
        int width = size.width + icon.getIconWidth() + iconGap;
        int height = Math.max(size.height, icon.getIconHeight());
        return new Dimension(width, height);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    public boolean isOpaque() {
        Color back = getBackground();
        // Without a table yet the panel paints its background; a table that is not opaque makes
        // the panel transparent too.
        if (table == null) {
            return true;
        }
        if (!table.isOpaque()) {
            return false;
        }
        // Opaque unless the background already matches the table's
        return back == null || !back.equals(table.getBackground());
    }

    public void setFactory(RendererFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("Renderer must not be null");
        }
        this.factory = factory;
    }

    public RendererFactory getFactory() {
        return factory;
    }

    /**
     * Checks whether a point lies within the node handle ("plusminus") of a row.
     *
     * @param mousePosition position relative to the cell origin
     * @param treeTable     owner
     * @param row           row to check
     * @param column        column of the cell
     * @return true if the point hits the node handle
     */
    public boolean isHandleHit(Point mousePosition, TreeTable2 treeTable, int row, int column) {
        // Recomputes the indent from the given table and row rather than from the last rendered
        // row, so it works for any row under the mouse.
        Rectangle bounds = NodeIcon.boundsOf(this.icon, treeTable, row);
        if (bounds == null) {
            return false;
        } else {
            return bounds.contains(mousePosition);
        }
    }

    public void updateUI() {
        // JPanel's constructor calls updateUI, so this first runs before the constructor body,
        // while factory is still null and the instanceof check skips it.
        super.updateUI();
        loadDefaults();
        if (factory instanceof JComponent) {
            ((JComponent) factory).updateUI();
        }
    }

    private void loadDefaults() {
        iconGap = UIManager.getInt("Button.textIconGap");
        // A fresh NodeIcon reloads the handle and leaf icons from the current look and feel.
        icon = new NodeIcon();
        dashed = UIManager.getBoolean("Tree.lineTypeDashed");
        paintLines = UIManager.getBoolean("Tree.paintLines");
    }

    private void paintTreeLines(Graphics g, TreeTable2 treeTable, int rowIndex) {
        TreePath path = treeTable.getPathForRow(rowIndex);
        int pathCount = path.getPathCount();
        ColumnTreeModel treeModel = treeTable.getTreeModel();
        // Walks from the row's parent level up to the root; each level's line sits in the center
        // of that level's indent column, depth times the leaf icon width.
        for (int depth = pathCount - 2; depth >= 0; depth--) {
            Object child = path.getPathComponent(depth + 1);
            Object parent = path.getPathComponent(depth);
            int ind = treeModel.getIndexOfChild(parent, child);
            int childCount = treeModel.getChildCount(parent);
            // The path's node at this level has later siblings, so a full-height line passes
            // through this row; with width 16, depth 1 puts it at x = 16 + 8 = 24.
            if (childCount > ind + 1) {
                int x = depth * leafIcon.getIconWidth() + (leafIcon.getIconWidth() + 1) / 2;
                g.setColor(lineColor);
                drawVerticalLine(g, x, 0, getHeight());
            } else if (pathCount > 1 && depth == pathCount - 2 && childCount == ind + 1) {
                int x = depth * leafIcon.getIconWidth() + leafIcon.getIconWidth() / 2;
                g.setColor(lineColor);
                drawVerticalLine(g, x, 0, getHeight() / 2);
            }
        }
        // Horizontal stub from the parent's line toward the handle; with leaf width 16 and a path
        // of 3 nodes, x = 24 and the stub runs to 34 at mid-height.
        int x = (pathCount - 2) * leafIcon.getIconWidth() + leafIcon.getIconWidth() / 2;
        g.setColor(lineColor);
        drawHorizontalLine(g, getHeight() / 2, x, x + 2 + leafIcon.getIconWidth() / 2);
    }

    protected void drawVerticalLine(Graphics g, int x, int y1, int y2) {
        if (dashed) {
            drawDashedVerticalLine(g, x, y1, y2);
        } else {
            g.drawLine(x, y1, x, y2);
        }
    }

    protected void drawHorizontalLine(Graphics g, int y, int x1, int x2) {
        if (dashed) {
            drawDashedHorizontalLine(g, y, x1, x2);
        } else {
            g.drawLine(x1, y, x2, y);
        }
    }

    protected void drawDashedHorizontalLine(Graphics g, int y, int x1, int x2) {
        // Starts on an even coordinate and steps by 2, drawing up to x2 inclusive; x1 5 gives dots
        // at 6, 8, 10 and so on.
        int x = x1 + x1 % 2;
        while (x <= x2) {
            g.drawLine(x, y, x, y);
            x += 2;
        }
    }

    protected void drawDashedVerticalLine(Graphics g, int x, int y1, int y2) {
        // Same even-start stepping as the horizontal case; the callers pass y1 0, so dots fall on
        // even rows of the cell.
        int y = y1 + y1 % 2;
        while (y <= y2) {
            g.drawLine(x, y, x, y);
            y += 2;
        }
    }

    // Change notifications and repaint requests are ignored; this component only serves as a cell renderer.
    public void firePropertyChange(String pProperty, boolean pOld, boolean pNew) {
    }

    public void firePropertyChange(String pProperty, byte pOld, byte pNew) {
    }

    public void firePropertyChange(String pProperty, char pOld, char pNew) {
    }

    public void firePropertyChange(String pProperty, double pOld, double pNew) {
    }

    public void firePropertyChange(String pProperty, float pOld, float pNew) {
    }

    public void firePropertyChange(String pProperty, int pOld, int pNew) {
    }

    public void firePropertyChange(String pProperty, long pOld, long pNew) {
    }

    protected void firePropertyChange(String pProperty, Object pOld, Object pNew) {
    }

    public void firePropertyChange(String pProperty, short pOld, short pNew) {
    }

    protected void fireVetoableChange(String pProperty, Object pOld, Object pNew) throws PropertyVetoException {
    }

    public void repaint(Rectangle r) {
    }

    public void repaint(long pTM, int pX, int pY, int pWidth, int pHeight) {
    }

    public void revalidate() {
    }

    /**
     * The default factory is a DefaultRenderer, and the border leaves one pixel at left, bottom
     * and right. leafIcon and lineColor are read only here, not on later UI changes.
     */
    public TreeCellRenderer2() {
        factory = new DefaultRenderer();
        icon = new NodeIcon();
        border = new EmptyBorder(0, 1, 1, 1);
        leafIcon = UIManager.getDefaults().getIcon("Tree.leafIcon");
        lineColor = UIManager.getColor("Tree.hash");
    }

    /**
     * Package-level accessors through which NodeIcon reads the state stored by the last render
     * call.
     */
    static int getRow(TreeCellRenderer2 th) {
        return th.row;
    }

    static TreeTable2 getTreeTable(TreeCellRenderer2 th) {
        return th.table;
    }

    static boolean isLeaf(TreeCellRenderer2 th) {
        return th.leaf;
    }

    static boolean isExpanded(TreeCellRenderer2 th) {
        return th.expanded;
    }

    /**
     * Utility class handling node handle ("plusminus") painting.
     */
    public class NodeIcon implements Icon {
        private Icon expandedIcon;
        private Icon collapsedIcon;
        private Icon leafIcon;
        private Icon icon;
        /**
         * Pixel offset of the handle slot from the cell's left edge.
         */
        private int indent;
        /**
         * False for top-level rows when handles are hidden; then no handle slot is reserved.
         */
        private boolean hasIndent;

        public void update() {
            TreePath path = getTreeTable(TreeCellRenderer2.this).getPathForRow(getRow(TreeCellRenderer2.this));
            boolean rootVisible = getTreeTable(TreeCellRenderer2.this).isRootVisible();
            boolean showsHandles = getTreeTable(TreeCellRenderer2.this).isShowsHandles();
            // Example: with root hidden and handles off, a child of the root has path count 2, not
            // above 2, so it gets no slot; with handles on, every row gets one.
            hasIndent = showsHandles || path.getPathCount() > ((rootVisible) ? 1 : 2);
            icon = isLeaf(TreeCellRenderer2.this) ? null : isExpanded(TreeCellRenderer2.this) ? expandedIcon : collapsedIcon;
            if (path == null) {
                indent = 0;
            } else {
                // Example with leaf width 16, root hidden and handles shown: a root child (path
                // count 2) gets -16 + 16 = 0, and a grandchild gets 16.
                indent = (path.getPathCount() - 3) * leafIcon.getIconWidth();
                if (rootVisible) {
                    indent += leafIcon.getIconWidth();
                }
                if (showsHandles) {
                    indent += leafIcon.getIconWidth();
                }
            }
        }

        public int getIconHeight() {
            if (icon != null) {
                return icon.getIconHeight();
            }
            // Leaf rows have no handle but still report the collapsed icon's height, so leaf and
            // parent rows size alike.
            return collapsedIcon.getIconHeight();
        }

        public int getIconWidth() {
            int width = indent;
            if (hasIndent) {
                // Example: indent 16 plus a 16-wide handle slot gives width 32.
                width += leafIcon.getIconWidth();
            }
            return width;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            // The translation is undone afterward, so the caller's Graphics origin is left
            // unchanged.
            g.translate(x, y);
            if (hasIndent && icon != null) {
                // Centers the handle in the slot; a 9-wide icon in a 16-wide slot shifts right by
                // 3 pixels.
                int addIndent = (leafIcon.getIconWidth() - icon.getIconWidth()) / 2;
                icon.paintIcon(c, g, indent + addIndent, 0);
            }
            g.translate(-x, -y);
        }

        /**
         * Returns the slot rectangle spanning the full row height, or null for leaf rows and rows
         * without a slot; the offset arithmetic matches update.
         */
        private Rectangle getHandleBounds(TreeTable2 treeTable, int rowIndex) {
            if (treeTable.isLeafRow(rowIndex)) {
                return null;
            }
            TreePath path = treeTable.getPathForRow(rowIndex);
            boolean rootVisible = treeTable.isRootVisible();
            boolean hasIndent = (treeTable.isShowsHandles() || path.getPathCount() > ((rootVisible) ? 1 : 2));
            if (!hasIndent) {
                return null;
            }
            int offset = (path == null) ? 0 : (path.getPathCount() - 3) * leafIcon.getIconWidth();
            if (treeTable.isRootVisible()) {
                offset += leafIcon.getIconWidth();
            }
            if (treeTable.isShowsHandles()) {
                offset += leafIcon.getIconWidth();
            }
            return new Rectangle(offset, 0, leafIcon.getIconWidth(), treeTable.getRowHeight(rowIndex));
        }

        private void loadIcons() {
            expandedIcon = UIManager.getDefaults().getIcon("Tree.expandedIcon");
            collapsedIcon = UIManager.getDefaults().getIcon("Tree.collapsedIcon");
            leafIcon = UIManager.getDefaults().getIcon("Tree.leafIcon");
        }

        static Rectangle boundsOf(NodeIcon icon, TreeTable2 treeTable, int row) {
            return icon.getHandleBounds(treeTable, row);
        }


        final TreeCellRenderer2 outer;

        /**
         * Icons are loaded at construction, so a look-and-feel change reaches NodeIcon only
         * through the new instance loadDefaults creates.
         */
        public NodeIcon() {
            super();
            this.outer = TreeCellRenderer2.this;
            loadIcons();
        }
    }
}
