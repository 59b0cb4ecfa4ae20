/*
 * Paints the edges and nodes of an overlay onto a Graphics2D, clipped to the current clip bounds
 * grown by a margin. Items come from one of two LayerSource providers, one for normal painting and
 * one for selected painting. Each provider delegates either to a BasicProvider or to a
 * FeatureSource that returns items grouped by nesting depth. When depth ordering is on,
 * consecutive items of equal depth share one beginStyle/endStyle bracket. An optional PaintHint is
 * filled with the overlapping edges and stored under RenderHintKey.KEY for the duration of paint,
 * so hintFor can retrieve it while edges draw.
 */
package app.canvas;

import view.hierarchy.Link;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node2;
import app.graph.NodeCursor;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Paints the edges and nodes of an overlay, optionally ordered by nesting depth,
 * and passes an optional {@link PaintHint} on to the painted edges through the
 * rendering hints.
 */
public class FeatureRenderer implements GraphPainter {

    /**
     * Provider for paint(); the public setters below mostly configure this source and
     * selectedSource together.
     */
    private final LayerSource mainSource;
    private final LayerSource selectedSource;
    /**
     * Pixels added on every side of the clip before testing items for overlap, so shapes just
     * outside the clip still get drawn.
     */
    private int clipMargin = 10;

    /**
     * When non-null, paint() fills this hint and publishes it through the rendering hints before
     * painting.
     */
    private PaintHint hint;
    /**
     * When non-null, every item is drawn while holding this object's monitor instead of the item's
     * own.
     */
    private Object userObject;

    public FeatureRenderer() {
        mainSource = new LayerSource();
        selectedSource = new LayerSource();
    }

    public ItemProvider getMainSource() {
        return mainSource;
    }

    public ItemProvider getSelectedSource() {
        return selectedSource;
    }

    /**
     * True when the main source's delegate is the depth-ordering FeatureSource; paintFeatures
     * reads this flag to choose the depth-ordered path for both sources.
     */
    public boolean isMainVisible() {
        return mainSource.isSelected();
    }

    /**
     * Switches both sources between depth-ordered FeatureSource delegates (true) and BasicProvider
     * delegates (false).
     */
    public void setVisible(final boolean visible) {
        mainSource.setSelected(visible);
        selectedSource.setSelected(visible);
    }

    /**
     * Stored as the main source's extra flag, which is forwarded to its BasicProvider and to the
     * Filtered wrapper.
     */
    public void setMainFlag(final boolean flag) {
        mainSource.setExtra(flag);
    }

    public boolean isMainFlag() {
        return mainSource.isExtra();
    }

    public PaintHint getHint() {
        return hint;
    }

    public void setHint(final PaintHint hint) {
        this.hint = hint;
    }

    /**
     * Sets the flag that becomes BasicProvider's selected setting or FeatureSource's
     * edges-before-nodes order.
     */
    public void setEnabled(final boolean enable) {
        mainSource.setActive(enable);
        selectedSource.setActive(enable);
    }

    public boolean isMainLabeled() {
        return mainSource.isActive();
    }

    /**
     * Controls whether each source wraps its delegate in an ItemIterators.Filtered on every items
     * call.
     */
    public void setLabelsVisible(final boolean labelsVisible) {
        mainSource.setEnabled(labelsVisible);
        selectedSource.setEnabled(labelsVisible);
    }

    public boolean isEnabled() {
        return mainSource.isEnabled();
    }

    public void setClipMargin(final int px) {
        clipMargin = px;
    }

    public int getClipMargin() {
        return clipMargin;
    }

    /**
     * Affects only the selected source, and only reaches its BasicProvider while depth ordering is
     * off.
     */
    public void setSelectedLabelsVisible(final boolean labelsVisible) {
        selectedSource.setLabelsVisible(labelsVisible);
    }

    public boolean isSelectedLabelsVisible() {
        return selectedSource.isLabelsVisible();
    }

    @Override
    public void paint(final Graphics2D g, final Overlay layer) {

        // largest valid bounds preferring the current clip
        Rectangle bounds = g.getClipBounds();
        // With no clip set, the whole overlay is treated as visible.
        if (bounds == null) {
            bounds = layer.getBounds();
        }
        // grow the bounds by the clip margin
        bounds.x -= clipMargin;
        bounds.y -= clipMargin;
        bounds.width += 2 * clipMargin;
        bounds.height += 2 * clipMargin;

        // check if we need to handle the render hint
        Object old = null;
        // Reading the field once keeps the installed and the restored hint paired even if setHint
        // runs during painting.
        final PaintHint h = hint;
        if (h != null) {
            fillHint(h, layer, bounds);
            // The previous value is kept so nested or later painters on the same Graphics2D see it
            // again afterwards.
            old = g.getRenderingHint(RenderHintKey.KEY);
            g.setRenderingHint(RenderHintKey.KEY, RenderHintKey.of(layer, h));
        }

        // paint the features
        paintFeatures(layer, g, bounds, false);

        if (h != null) {
            // Restores the old value, which may be null; RenderHintKey accepts null for this
            // reason.
            g.setRenderingHint(RenderHintKey.KEY, old);
        }
    }

    private void paintFeatures(final Overlay layer, final Graphics2D g, final Rectangle bounds, final boolean isSelected) {

        final ItemProvider source = isSelected ? getSelectedSource() : getMainSource();

        // The ordering mode comes from the main source even when painting the selected source.
        if (isMainVisible()) {
            // depth ordered painting, with style changes between depth levels

            final Painter painter = isSelected ? new SelectedPainter() : new NormalPainter();

            // When a user object is set, getLockFor returns it, so all items here synchronize on
            // that single object.
            if (hasUserObject()) {
                // a user object is set, painting locks on it

                int lastStyle = -1;
                Object obj;

                // pass over edges and nodes
                for (final Iterator it = source.items(layer, 3); it.hasNext(); ) {
                    obj = it.next();
                    if (obj instanceof Edge) {
                        final Edge edge = (Edge) obj;
                        final Line shape = layer.getLine(edge);
                        // The shape is fetched before taking the lock; only the overlap test and
                        // the drawing run inside it.
                        synchronized (getLockFor(edge)) {

                            // check if we can paint this edge
                            if (overlapsFeature(shape, bounds)) {
                                // needs painting
                                int style = zOrder(layer, edge);

                                // check for changes in the style
                                if (style != lastStyle) {
                                    // Closes the previous bracket only if one was opened, so
                                    // beginStyle and endStyle calls stay balanced.
                                    if (lastStyle > -1)
                                        endStyle(g, lastStyle, isSelected);
                                    lastStyle = style;
                                    beginStyle(g, style, isSelected);
                                }

                                // draw edge for current style
                                painter.drawFeature(g, style, shape);
                            }
                        }
                    } else if (obj instanceof Node2) {
                        final Node2 inode = (Node2) obj;
                        final Settings shape = layer.getSettings(inode);
                        synchronized (getLockFor(inode)) {

                            // check if we can paint this node
                            if (overlapsLine(shape, bounds)) {
                                // needs painting
                                int style = depth(layer, inode);

                                // check for changes in the style
                                if (style != lastStyle) {
                                    if (lastStyle > -1)
                                        endStyle(g, lastStyle, isSelected);
                                    lastStyle = style;
                                    beginStyle(g, style, isSelected);
                                }

                                // draw shape for current style
                                painter.strokeShape(g, style, shape);
                            }
                        }
                    }
                }
                // Closes the bracket left open by the last painted item; skipped when nothing
                // overlapped the bounds.
                if (lastStyle > -1)
                    endStyle(g, lastStyle, isSelected);

            } else {
                // no user object, no locking

                int lastStyle = -1;
                // Same sequence as the locked branch above, without synchronization.
                Object obj;

                // pass over edges and nodes
                for (final Iterator it = source.items(layer, 3); it.hasNext(); ) {
                    obj = it.next();
                    if (obj instanceof Edge) {
                        final Edge edge = (Edge) obj;
                        final Line shape = layer.getLine(edge);

                        // check if we can paint this edge
                        if (overlapsFeature(shape, bounds)) {
                            // needs painting
                            int style = zOrder(layer, edge);

                            // check for changes in the style
                            if (style != lastStyle) {
                                if (lastStyle > -1)
                                    endStyle(g, lastStyle, isSelected);
                                lastStyle = style;
                                beginStyle(g, style, isSelected);
                            }

                            // draw edge for current style
                            painter.drawFeature(g, style, shape);
                        }
                    } else if (obj instanceof Node2) {
                        final Node2 inode = (Node2) obj;
                        final Settings shape = layer.getSettings(inode);

                        // check if we can paint this node
                        if (overlapsLine(shape, bounds)) {
                            // needs painting
                            int style = depth(layer, inode);

                            // check for changes in the style
                            if (style != lastStyle) {
                                if (lastStyle > -1)
                                    endStyle(g, lastStyle, isSelected);
                                lastStyle = style;
                                beginStyle(g, style, isSelected);
                            }

                            // draw shape for current style
                            painter.strokeShape(g, style, shape);
                        }
                    }
                }
                // Balances the final beginStyle, as in the locked branch.
                if (lastStyle > -1)
                    endStyle(g, lastStyle, isSelected);
            }

        } else {
            // painting in source order without style changes

            final Painter painter = isSelected ? new FastSelectedPainter() : new FastPainter();

            // Fast painters ignore the style index, so -1 is passed and no style brackets are
            // opened.
            if (hasUserObject()) {
                // a user object is set, painting locks on it

                // pass over edges and nodes
                for (final Iterator it = source.items(layer, 3); it.hasNext(); ) {
                    final Object obj = it.next();
                    if (obj instanceof Edge) {
                        final Edge edge = (Edge) obj;
                        Line shape = layer.getLine(edge);
                        synchronized (getLockFor(edge)) {

                            // check if we can paint this edge
                            if (overlapsFeature(shape, bounds))
                                painter.drawFeature(g, -1, shape);
                        }
                    } else if (obj instanceof Node2) {
                        final Node2 inode = (Node2) obj;
                        final Settings shape = layer.getSettings(inode);
                        synchronized (getLockFor(inode)) {

                            // check if we can paint this node
                            if (overlapsLine(shape, bounds))
                                painter.strokeShape(g, -1, shape);
                        }
                    }
                }
            } else {
                // no user object, no locking

                // pass over edges and nodes
                for (final Iterator it = source.items(layer, 3); it.hasNext(); ) {
                    final Object obj = it.next();
                    if (obj instanceof Edge) {
                        final Line shape = layer.getLine((Edge) obj);

                        // check if we can paint this edge
                        if (overlapsFeature(shape, bounds))
                            painter.drawFeature(g, -1, shape);
                    } else if (obj instanceof Node2) {
                        final Settings shape = layer.getSettings((Node2) obj);

                        // check if we can paint this node
                        if (overlapsLine(shape, bounds))
                            painter.strokeShape(g, -1, shape);
                    }
                }
            }
        }
    }

    /**
     * Empty hook called when a run of items of this depth starts; subclasses can change the
     * Graphics2D state here.
     */
    protected void beginStyle(final Graphics2D g, final int style, final boolean isSelected) {
    }

    /**
     * Empty hook called after the last item of a depth run; paired one-to-one with beginStyle.
     */
    protected void endStyle(final Graphics2D g, final int style, final boolean isSelected) {
    }

    /**
     * The style-aware drawing hooks default to the style-free variants further down.
     */
    protected void strokeShape(final Graphics2D g, final int style, final Settings shape) {
        strokeShape(g, shape);
    }

    protected void drawFeature(final Graphics2D g, final int style, final Line shape) {
        drawFeature(g, shape);
    }

    protected void fillShape(final Graphics2D g, final int style, final Settings shape) {
        fillShape(g, shape);
    }

    protected void fillFeature(final Graphics2D g, final int style, final Line shape) {
        fillFeature(g, shape);
    }

    /**
     * An edge sits at the deeper of its two endpoints; source depth 1 and target 3 give 3.
     */
    protected int zOrder(final Overlay layer, final Edge edge) {
        return Math.max(depth(layer, edge.source()), depth(layer, edge.target()));
    }

    // counts the ancestors that share the node's owner
    protected int depth(final Overlay layer, Node2 inode) {
        // Without hierarchy links every node has depth 0.
        final Link links = layer.getLinks();
        int d = 0;
        if (links != null) {
            // Walks upward while the parent has the same owner (compared by identity). A node
            // without a parent yields 1; a parent with a different owner stops at once with 0; one
            // same-owner parent that itself has no parent yields 2.
            for (Node2 node = inode, parent; node != null; ++d, node = parent) {
                parent = links.parentOf(node);
                if (parent == null || parent.owner() == node.owner()) continue;
                return d;
            }
        }
        return d;
    }

    /**
     * The bounds passed in are already grown by paint, so the hint's clip extends the margin a
     * second time.
     */
    protected void fillHint(final PaintHint hint, final Overlay layer, final Rectangle2D bounds) {
        hint.reset();
        // Arguments are min and max corners: bounds (-10,-10,120,70) with margin 10 give
        // (-20,-20,120,70).
        hint.setClip(bounds.getMinX() - clipMargin, bounds.getMinY() - clipMargin,
                bounds.getMaxX() + clipMargin, bounds.getMaxY() + clipMargin);
        // Mode 0 keeps only the reset and the clip; no edges are registered.
        if (hint.getMode() == 0)
            return;
        // Scans every edge of the overlay, not just those the current source would return.
        for (final EdgeCursor it = layer.edges(); it.ok(); it.next()) {
            final Line e = layer.getLine(it.edge());
            if (overlapsFeature(e, bounds))
                e.register(hint);
        }
    }

    /**
     * Returns the hint published by paint only if it was published for the graph that owns this
     * line; otherwise returns null.
     */
    public static PaintHint hintFor(final Line l, final Graphics2D g) {
        if (l != null && l.getOwner() != null) {
            final RenderHintKey.HintValue v = (RenderHintKey.HintValue) g.getRenderingHint(RenderHintKey.KEY);
            // Identity comparison, so a hint published for another overlay is never returned.
            if (v != null && v.getOverlay() == l.getOwner().getGraph())
                return v.getHint();
        }
        return null;
    }

    /**
     * Sets the selected source's extra flag, which reaches its Filtered wrapper and its
     * BasicProvider.
     */
    public void setUserObjectsHidden(final boolean isHidden) {
        selectedSource.setExtra(isHidden);
    }

    public boolean isSelectedFlag() {
        return selectedSource.isExtra();
    }

    /**
     * Works on a reused scratch rectangle instead of allocating one per node.
     */
    protected boolean overlapsLine(final Settings line, final Rectangle2D bounds) {
        final Scratch instance = Scratch.get();
        final Rectangle2D.Double lineBounds = instance.rect;
        // Negative size makes the rectangle empty before the shape adds its bounds; if nothing is
        // added, intersects returns false.
        lineBounds.width = lineBounds.height = -1;
        line.addBoundsTo(lineBounds);
        return lineBounds.intersects(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    protected boolean overlapsFeature(final Line feature, final Rectangle2D bounds) {
        return feature.intersects(bounds);
    }

    /**
     * Uses the same grown bounds as paint but reads from the selected source and does not publish
     * the hint.
     */
    @Override
    public void paintSelected(final Graphics2D g, final Overlay layer) {
        // same bounds as paint(), painted from the selected source
        Rectangle bounds = g.getClipBounds();
        if (bounds == null) {
            bounds = layer.getBounds();
        }
        // grow the bounds by the clip margin
        bounds.x -= clipMargin;
        bounds.y -= clipMargin;
        bounds.width += 2 * clipMargin;
        bounds.height += 2 * clipMargin;
        paintFeatures(layer, g, bounds, true);
    }

    /**
     * Default node drawing used by the normal painters.
     */
    protected void strokeShape(final Graphics2D g, final Settings shape) {
        shape.draw(g);
    }

    protected void drawFeature(final Graphics2D g, final Line shape) {
        shape.draw(g);
    }

    /**
     * The selected painters draw through drawSimple instead of draw.
     */
    protected void fillShape(final Graphics2D g, final Settings shape) {
        shape.drawSimple(g);
    }

    protected void fillFeature(final Graphics2D g, final Line shape) {
        shape.drawSimple(g);
    }

    /**
     * Gets a user object, which is used for synchronization when drawing the
     * features.
     *
     * @return the user object.
     */
    public Object getUserObject() {
        return userObject;
    }

    /**
     * Sets the user object.
     *
     * @param userObject user object.
     */
    public void setUserObject(final Object userObject) {
        this.userObject = userObject;
    }

    /**
     * Checks for existence of a user object.
     *
     * @return {@code true} if a user object exists; {@code false} otherwise.
     */
    protected boolean hasUserObject() {
        return (getUserObject() != null);
    }

    /**
     * Gets a user object for edge.
     *
     * @param edge edge.
     * @return the user object; if the {@code getUserObject()} is {@code null}
     * returns the edge itself.
     */
    protected Object getLockFor(final Edge edge) {
        final Object userObject = getUserObject();
        // Inside paintFeatures this is reached only when a user object exists, so the item itself
        // is never the lock there.
        return (userObject == null) ? edge : userObject;
    }

    /**
     * Gets a user object for node.
     *
     * @param node node.
     * @return the user object; if the {@code getUserObject()} is {@code null}
     * returns the node itself.
     */
    protected Object getLockFor(final Node2 node) {
        final Object userObject = getUserObject();
        return (userObject == null) ? node : userObject;
    }

    /**
     * Strategy chosen once per paintFeatures call so the item loops do not test the mode or
     * selection state per item.
     */
    private interface Painter {
        void drawFeature(Graphics2D g, int index, Line shape);

        void strokeShape(Graphics2D g, int index, Settings shape);
    }

    /**
     * Selected, source order: the index is ignored and drawSimple is used.
     */
    private final class FastSelectedPainter implements Painter {
        @Override
        public void drawFeature(final Graphics2D g, final int index, final Line shape) {
            fillFeature(g, shape);
        }

        @Override
        public void strokeShape(final Graphics2D g, final int index, final Settings shape) {
            fillShape(g, shape);
        }
    }

    /**
     * Normal, source order: calls the style-free hooks of the enclosing renderer directly.
     */
    private final class FastPainter implements Painter {
        @Override
        public void drawFeature(final Graphics2D g, final int index, final Line shape) {
            FeatureRenderer.this.drawFeature(g, shape);
        }

        @Override
        public void strokeShape(final Graphics2D g, final int index, final Settings shape) {
            FeatureRenderer.this.strokeShape(g, shape);
        }
    }

    /**
     * Selected, depth order: passes the depth index on to the fill hooks.
     */
    private final class SelectedPainter implements Painter {
        @Override
        public void drawFeature(final Graphics2D g, final int index, final Line shape) {
            fillFeature(g, index, shape);
        }

        @Override
        public void strokeShape(final Graphics2D g, final int index, final Settings shape) {
            fillShape(g, index, shape);
        }
    }

    /**
     * Normal, depth order: passes the depth index on to the style-aware draw hooks.
     */
    private final class NormalPainter implements Painter {
        @Override
        public void drawFeature(final Graphics2D g, final int index, final Line shape) {
            FeatureRenderer.this.drawFeature(g, index, shape);
        }

        @Override
        public void strokeShape(final Graphics2D g, final int index, final Settings shape) {
            FeatureRenderer.this.strokeShape(g, index, shape);
        }
    }

    /**
     * An {@link ItemProvider} whose delegate depends on the depth ordering flag;
     * when enabled, the delegate is wrapped in a filtering provider.
     */
    private final class LayerSource implements ItemProvider {

        /**
         * Filter switch: when true, items are wrapped in ItemIterators.Filtered.
         */
        boolean enabled;
        /**
         * Stored flag exposed as isActive and forwarded to the delegate; with a FeatureSource it
         * selects edges before nodes.
         */
        boolean selected;
        /**
         * True while the delegate is a FeatureSource; every cast in this class depends on this
         * flag matching the delegate type.
         */
        boolean active;
        boolean labels;
        /**
         * Passed to the Filtered wrapper and to BasicProvider.
         */
        boolean extra;
        private ItemProvider delegate;

        /**
         * Starts with depth ordering off, so the delegate is a BasicProvider built from the
         * default flags (labels on).
         */
        LayerSource() {
            // defaults
            labels = true;
            // config default delegate
            final BasicProvider ldelegate = new BasicProvider();
            ldelegate.setSelected(selected);
            ldelegate.setLabels(labels);
            ldelegate.setExtra(extra);
            delegate = ldelegate;
        }

        /**
         * A new Filtered wrapper is built on every call, so a change to extra takes effect on the
         * next iteration.
         */
        public Iterator items(final Overlay layer, final int layers) {
            if (!isEnabled()) {
                return delegate.items(layer, layers);
            }
            return new ItemIterators.Filtered(delegate, isExtra()).items(layer, layers);
        }

        public Iterator itemsInReverse(final Overlay layer, final int layers) {
            if (!isEnabled()) {
                return delegate.itemsInReverse(layer, layers);
            }
            return new ItemIterators.Filtered(delegate, isExtra()).itemsInReverse(layer, layers);
        }

        boolean isSelected() {
            return active;
        }

        /**
         * Swaps the delegate only on change. Returning to BasicProvider rebuilds it from the
         * stored flags, so label and extra changes made while ordering was on are applied then.
         */
        void setSelected(final boolean selected) {
            if (active != selected) {
                active = selected;
                if (active) {
                    final FeatureSource isource = new FeatureSource();
                    isource.flagged = this.selected;
                    delegate = isource;
                } else {
                    final BasicProvider ldelegate = new BasicProvider();
                    ldelegate.setSelected(this.selected);
                    ldelegate.setLabels(labels);
                    ldelegate.setExtra(extra);
                    delegate = ldelegate;
                }
            }
        }

        boolean isLabelsVisible() {
            return labels;
        }

        /**
         * While a FeatureSource is the delegate, the value is only stored; it is applied when a
         * BasicProvider is rebuilt.
         */
        void setLabelsVisible(final boolean labels) {
            this.labels = labels;
            if (!active) {
                ((BasicProvider) delegate).setLabels(labels);
            }
        }

        boolean isExtra() {
            return extra;
        }

        /**
         * Stored always; forwarded right away only to a BasicProvider.
         */
        void setExtra(final boolean extra) {
            this.extra = extra;
            if (!active) {
                ((BasicProvider) delegate).setExtra(extra);
            }
        }

        boolean isActive() {
            return selected;
        }

        /**
         * Unlike labels and extra, this value reaches either kind of delegate right away.
         */
        void setActive(final boolean active) {
            this.selected = active;
            if (!this.active) {
                ((BasicProvider) delegate).setSelected(this.selected);
            } else {
                ((FeatureSource) delegate).flagged = this.selected;
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }

    }

    /**
     * An {@link ItemProvider} that collects edges and nodes and orders them
     * by depth.
     */
    private final class FeatureSource implements ItemProvider {

        /**
         * True puts all edges ahead of all nodes in the collected list; false puts them after.
         */
        boolean flagged;

        @Override
        public Iterator items(final Overlay layer, final int layers) {
            // Masks with any of bits 0x7c set are expanded further; mask 3 from paintFeatures has
            // none, so the plain list is iterated.
            final ItemIterators.Forward source = new ItemIterators.Forward(collectFeatures((Graph) layer, layers));
            if ((layers & 0x7c) != 0) {
                return new ItemIterators.Expanding(layer, source, layers, true);
            }
            return source;
        }

        @Override
        public Iterator itemsInReverse(final Overlay layer, final int layers) {
            final ItemIterators.Backward source = new ItemIterators.Backward(collectFeatures((Graph) layer, layers));
            if ((layers & 0x7c) != 0) {
                return new ItemIterators.Expanding(layer, source, layers, false);
            }
            return source;
        }

        private ArrayList collectFeatures(final Graph feature, final int layers) {
            // Mask 3 gives nodes (3 & 0x51 = 1) and edges (3 & 0x2e = 2).
            return collectFeatures(feature, (layers & 0x51) != 0, (layers & 0x2e) != 0);
        }

        private ArrayList collectFeatures(final Graph feature, final boolean isNodes, final boolean isEdges) {

            // Initial capacity is capped at 250; the list grows past it as needed.
            final ArrayList result = new ArrayList(Math.min(250, feature.edgeCount() + feature.nodeCount()));
            if (isEdges && flagged) {
                // edges before nodes
                for (final EdgeCursor it = feature.edges(); it.ok(); it.next()) {
                    final Edge e = it.edge();
                    result.add(e);
                }
            }

            if (isNodes) {
                Link links;
                // With hierarchy links, nodes come in the order visitChildren reports them from
                // the graph's root; otherwise in cursor order.
                if ((links = Link.forGraph(feature)) != null) {
                    links.visitChildren(links.rootOf(feature), new Link.NodeVisitor() {
                        @Override
                        public void visit(final Node2 inode) {
                            result.add(inode);
                        }
                    });
                } else {
                    for (final NodeCursor it = feature.nodes(); it.ok(); it.next()) {
                        final Node2 inode = it.node();
                        result.add(inode);
                    }
                }
            }

            if (isEdges && !flagged) {
                // edges after nodes
                for (final EdgeCursor it = feature.edges(); it.ok(); it.next()) {
                    final Edge e = it.edge();
                    result.add(e);
                }
            }

            // order by depth
            final ArrayList sorted = new ArrayList(result.size());
            // Bucketing by depth is stable, so items of equal depth keep the edge and node order
            // built above.
            if (!result.isEmpty() && feature instanceof Overlay) {

                // group by depth
                final ArrayList[] bags = bucketByDepth(result, (Overlay) feature);

                // concatenate the groups by depth
                for (final ArrayList bag : bags) {
                    if (bag != null) {
                        for (int k = 0, kEnd = bag.size(); k < kEnd; ++k) {
                            sorted.add(bag.get(k));
                        }
                    }
                }
            }
            return sorted;
        }

        /**
         * Returns an array indexed by depth whose unused slots stay null; the caller skips nulls.
         */
        private ArrayList[] bucketByDepth(final ArrayList objects, final Overlay layer) {
            int maxLevel = 0;
            ArrayList[] bags = new ArrayList[10];

            // collect objects in bags
            for (int i = 0, n = objects.size(); i < n; ++i) {
                final Object tmp = objects.get(i);
                final int level = tmp instanceof Node2 ? depth(layer, (Node2) tmp) : zOrder(layer, (Edge) tmp);
                maxLevel = Math.max(level, maxLevel);

                // Grows to level + 5 slots, so depth 12 in a 10-slot array gives 17.
                if (level >= bags.length) {
                    // reallocate
                    final ArrayList[] copy = new ArrayList[level + 5];
                    System.arraycopy(bags, 0, copy, 0, bags.length);
                    bags = copy;
                }

                // add element in depth bag
                if (bags[level] == null) {
                    bags[level] = new ArrayList(64);
                }

                bags[level].add(tmp);
            }

            // Trims unused slots: with depth at most 3 and 10 slots, 4 are returned.
            if (maxLevel < bags.length - 1) {
                // more space allocated than needed
                final ArrayList[] least = new ArrayList[maxLevel + 1];
                System.arraycopy(bags, 0, least, 0, maxLevel + 1);
                return least;
            }

            return bags;
        }
    }

    /**
     * Key under which paint publishes the overlay and its hint for the duration of one paint call.
     */
    static final class RenderHintKey extends RenderingHints.Key {

        public static final RenderingHints.Key KEY = new RenderHintKey();

        /**
         * RenderingHints.Key rejects a second live key of the same class with the same id, so only
         * the KEY instance is created.
         */
        protected RenderHintKey() {
            // constant
            super(1764);
        }

        @Override
        public boolean isCompatibleValue(final Object val) {
            // Null must be accepted so paint can restore an absent previous value.
            return (val instanceof HintValue || val == null);
        }

        public static Object of(final Overlay layer, final PaintHint hint) {
            return new HintValue(layer, hint);
        }

        /**
         * Immutable pair that lets hintFor check the graph before handing out the hint.
         */
        static final class HintValue {

            private final Overlay overlay;
            private final PaintHint hint;

            public HintValue(final Overlay l, final PaintHint hint) {
                overlay = l;
                this.hint = hint;
            }

            public Overlay getOverlay() {
                return overlay;
            }

            public PaintHint getHint() {
                return hint;
            }

        }
    }

}
