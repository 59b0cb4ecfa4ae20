package com.welneria.framework.gui.treemap;

import com.welneria.framework.report.Exportable;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapController;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapFooter;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapHeader;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapLegend;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapSupport;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

/**
 * A squarified tree map over the nodes of a tree: every node is a rectangle whose area is
 * proportional to its weight, nested in the rectangle of its parent. The selection is the one of
 * the tree the component is created with.
 */
public class TreeMapComponent extends JComponent implements TreeMapSupport {
    public static final int COLOR_BY_DEPTH = 0;
    public static final int COLOR_BY_SIZE = 1;

    private static final Color[] DEPTH_COLORS = {
        new Color(0x9ecae1), new Color(0xa1d99b), new Color(0xfdd0a2), new Color(0xbcbddc),
        new Color(0xfcbba1), new Color(0xc7e9c0), new Color(0xd9d9d9), new Color(0xfee391)
    };
    private static final Color SELECTION_COLOR = new Color(0xd62728);

    private TreeMapNode root;
    private JTree tree;
    private TreeMapHandler handler;
    private TreeMapHeader header;
    private TreeMapFooter footer;
    private TreeMapController controller;
    private TreeMapLegend legend;

    private int levels = Integer.MAX_VALUE;
    private int colorMode = COLOR_BY_DEPTH;
    private boolean labelsShown = true;
    private int borderWidth = 1;

    /**
     * Rectangles of the nodes of the last layout, in painting order (parents before children).
     */
    private final Map<TreeMapNode, Rectangle2D> bounds = new IdentityHashMap<TreeMapNode, Rectangle2D>();
    private final List<TreeMapNode> order = new ArrayList<TreeMapNode>();
    private Dimension layoutSize;

    public TreeMapComponent(TreeMapNode root, JTree tree) {
        // setRoot runs before the tree is stored; subclasses can tell by getTree() being null
        setRoot(root);
        this.tree = tree;
        setOpaque(true);
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(400, 300));
        ToolTipManager.sharedInstance().registerComponent(this);
        tree.addTreeSelectionListener(e -> repaint());
    }

    public JTree getTree() {
        return tree;
    }

    public TreeMapNode getRoot() {
        return root;
    }

    public void setRoot(TreeMapNode root) {
        this.root = root;
        invalidateLayout();
        fireStateChanged();
    }

    /**
     * Listeners are told when the shown root or the number of shown levels changes.
     */
    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    protected void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listenerList.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }

    public TreeMapHandler getHandler() {
        return handler;
    }

    public void setHandler(TreeMapHandler handler) {
        if (this.handler != null) {
            removeMouseListener(this.handler);
            removeMouseMotionListener(this.handler);
        }
        this.handler = handler;
        if (handler != null) {
            addMouseListener(handler);
            addMouseMotionListener(handler);
        }
    }

    @Override
    public TreeMapComponent getTreeMap() {
        return this;
    }

    public TreeMapHeader getHeader() {
        if (header == null) header = new TreeMapHeader(this);
        return header;
    }

    public TreeMapFooter getFooter() {
        if (footer == null) footer = new TreeMapFooter(this);
        return footer;
    }

    public TreeMapController getController() {
        if (controller == null) controller = new TreeMapController(this);
        return controller;
    }

    public TreeMapLegend getLegend() {
        if (legend == null) legend = new TreeMapLegend(this);
        return legend;
    }

    /**
     * The option controls, written after the image when the tree map is exported.
     */
    public List<Exportable> getExportables() {
        List<Exportable> result = new ArrayList<Exportable>();
        result.add(getHeader());
        result.add(getFooter());
        result.add(getController());
        result.add(getLegend());
        return result;
    }

    public int getLevels() {
        return levels;
    }

    /**
     * Number of levels below the root that are shown, at least 1.
     */
    public void setLevels(int levels) {
        this.levels = Math.max(1, levels);
        invalidateLayout();
        fireStateChanged();
    }

    public int getColorMode() {
        return colorMode;
    }

    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
        repaint();
    }

    public boolean isLabelsShown() {
        return labelsShown;
    }

    public void setLabelsShown(boolean labelsShown) {
        this.labelsShown = labelsShown;
        repaint();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = Math.max(0, borderWidth);
        invalidateLayout();
    }

    public TreeMapNode getSelectedNode() {
        TreePath path = tree == null ? null : tree.getSelectionPath();
        if (path != null && path.getLastPathComponent() instanceof TreeMapNode) {
            return (TreeMapNode) path.getLastPathComponent();
        }
        return null;
    }

    public TreeMapNode[] getSelectedNodes() {
        List<TreeMapNode> result = new ArrayList<TreeMapNode>();
        TreePath[] paths = tree == null ? null : tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                if (path.getLastPathComponent() instanceof TreeMapNode) {
                    result.add((TreeMapNode) path.getLastPathComponent());
                }
            }
        }
        return result.toArray(new TreeMapNode[result.size()]);
    }

    /**
     * Selects the innermost node under the pointer in the tree, or clears the selection outside
     * all nodes.
     */
    public void selectNodeAt(MouseEvent e) {
        TreeMapNode node = getNodeAt(e.getX(), e.getY());
        if (node == null) {
            tree.clearSelection();
        } else {
            TreePath path = new TreePath(node.getPath());
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
        repaint();
    }

    /**
     * The innermost node whose rectangle holds the point, null if none does.
     */
    public TreeMapNode getNodeAt(int x, int y) {
        ensureLayout();
        for (int i = order.size() - 1; i >= 0; i--) {
            TreeMapNode node = order.get(i);
            if (bounds.get(node).contains(x, y)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Called by the handler when the selected node is activated (double click).
     */
    public void activateNode() {
        if (getSelectedNode() != null) {
            nodeActivated();
        }
    }

    /**
     * Hook for subclasses: the selected node was activated.
     */
    protected void nodeActivated() {
    }

    /**
     * Paints the tree map at its current size (400 x 300 before it was shown) into an image.
     */
    public BufferedImage createImage() {
        int width = getWidth() > 0 ? getWidth() : 400;
        int height = getHeight() > 0 ? getHeight() : 300;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(getBackground());
            g.fillRect(0, 0, width, height);
            computeLayout(width, height);
            paintNodes(g);
        } finally {
            g.dispose();
        }
        invalidateLayout();
        return image;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        ensureLayout();
        paintNodes((Graphics2D) g);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        layoutSize = null;
    }

    private void invalidateLayout() {
        layoutSize = null;
        repaint();
    }

    private void ensureLayout() {
        if (layoutSize == null || layoutSize.width != getWidth() || layoutSize.height != getHeight()) {
            computeLayout(getWidth(), getHeight());
        }
    }

    private void computeLayout(int width, int height) {
        bounds.clear();
        order.clear();
        layoutSize = new Dimension(width, height);
        if (root == null || width <= 0 || height <= 0) return;
        layoutNode(root, new Rectangle2D.Double(0, 0, width, height), 0);
    }

    private void layoutNode(TreeMapNode node, Rectangle2D rect, int depth) {
        bounds.put(node, rect);
        order.add(node);
        if (depth >= levels || node.getChildCount() == 0) return;
        double inset = borderWidth + 1;
        Rectangle2D inner = new Rectangle2D.Double(rect.getX() + inset, rect.getY() + inset,
            rect.getWidth() - 2 * inset, rect.getHeight() - 2 * inset);
        if (inner.getWidth() < 2 || inner.getHeight() < 2) return;
        List<TreeMapNode> children = new ArrayList<TreeMapNode>();
        double total = 0;
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChildAt(i) instanceof TreeMapNode) {
                TreeMapNode child = (TreeMapNode) node.getChildAt(i);
                if (child.getMetrics().size > 0) {
                    children.add(child);
                    total += child.getMetrics().size;
                }
            }
        }
        if (children.isEmpty()) return;
        Collections.sort(children, new Comparator<TreeMapNode>() {
            public int compare(TreeMapNode a, TreeMapNode b) {
                return Double.compare(b.getMetrics().size, a.getMetrics().size);
            }
        });
        double scale = inner.getWidth() * inner.getHeight() / total;
        double[] areas = new double[children.size()];
        for (int i = 0; i < areas.length; i++) {
            areas[i] = children.get(i).getMetrics().size * scale;
        }
        Rectangle2D[] rects = squarify(areas, inner);
        for (int i = 0; i < rects.length; i++) {
            layoutNode(children.get(i), rects[i], depth + 1);
        }
    }

    /**
     * Squarified layout: areas (sorted, largest first) are placed in rows along the shorter side
     * of the remaining rectangle; a row grows while its worst aspect ratio does not get worse.
     */
    private static Rectangle2D[] squarify(double[] areas, Rectangle2D rect) {
        Rectangle2D[] result = new Rectangle2D[areas.length];
        double x = rect.getX(), y = rect.getY(), w = rect.getWidth(), h = rect.getHeight();
        int start = 0;
        while (start < areas.length) {
            double side = Math.min(w, h);
            int end = start + 1;
            double sum = areas[start];
            double worst = worstRatio(areas, start, end, sum, side);
            while (end < areas.length) {
                double nextSum = sum + areas[end];
                double nextWorst = worstRatio(areas, start, end + 1, nextSum, side);
                if (nextWorst > worst) break;
                sum = nextSum;
                worst = nextWorst;
                end++;
            }
            if (w >= h) {
                // column at the left
                double colWidth = h > 0 ? sum / h : 0;
                double cy = y;
                for (int i = start; i < end; i++) {
                    double ih = colWidth > 0 ? areas[i] / colWidth : 0;
                    result[i] = new Rectangle2D.Double(x, cy, colWidth, ih);
                    cy += ih;
                }
                x += colWidth;
                w -= colWidth;
            } else {
                // row at the top
                double rowHeight = w > 0 ? sum / w : 0;
                double cx = x;
                for (int i = start; i < end; i++) {
                    double iw = rowHeight > 0 ? areas[i] / rowHeight : 0;
                    result[i] = new Rectangle2D.Double(cx, y, iw, rowHeight);
                    cx += iw;
                }
                y += rowHeight;
                h -= rowHeight;
            }
            start = end;
        }
        return result;
    }

    private static double worstRatio(double[] areas, int start, int end, double sum, double side) {
        if (sum <= 0 || side <= 0) return Double.MAX_VALUE;
        double max = areas[start];
        double min = areas[end - 1];
        double side2 = side * side;
        double sum2 = sum * sum;
        return Math.max(side2 * max / sum2, sum2 / (side2 * min));
    }

    private void paintNodes(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        double rootWeight = root == null ? 0 : root.getMetrics().size;
        FontMetrics fm = g.getFontMetrics();
        for (TreeMapNode node : order) {
            Rectangle2D r = bounds.get(node);
            int depth = node.getPath().length - root.getPath().length;
            g.setColor(getNodeColor(node, depth, rootWeight));
            g.fill(r);
            if (borderWidth > 0) {
                g.setColor(Color.GRAY);
                g.setStroke(new BasicStroke(borderWidth));
                g.draw(r);
            }
            if (labelsShown && r.getWidth() > 20 && r.getHeight() > fm.getHeight() + 2) {
                Shape oldClip = g.getClip();
                g.clip(r);
                g.setColor(Color.BLACK);
                g.drawString(String.valueOf(node.getShortName()), (float) r.getX() + borderWidth + 2,
                    (float) r.getY() + borderWidth + fm.getAscent() + 1);
                g.setClip(oldClip);
            }
        }
        TreeMapNode[] selected = getSelectedNodes();
        g.setColor(SELECTION_COLOR);
        g.setStroke(new BasicStroke(2));
        for (TreeMapNode node : selected) {
            Rectangle2D r = bounds.get(node);
            if (r != null) {
                g.draw(new Rectangle2D.Double(r.getX() + 1, r.getY() + 1, r.getWidth() - 2, r.getHeight() - 2));
            }
        }
        g.setStroke(new BasicStroke(1));
    }

    private Color getNodeColor(TreeMapNode node, int depth, double rootWeight) {
        if (colorMode == COLOR_BY_SIZE && rootWeight > 0) {
            // darker for a larger share of the root
            float share = (float) Math.min(1d, node.getMetrics().size / rootWeight);
            return Color.getHSBColor(0.58f, 0.1f + 0.6f * share, 1f - 0.3f * share);
        }
        return DEPTH_COLORS[Math.max(0, depth) % DEPTH_COLORS.length];
    }
}
