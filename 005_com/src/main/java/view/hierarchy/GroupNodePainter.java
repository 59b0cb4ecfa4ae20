/*
 * Paints group nodes in two steps: it runs a delegate painter, then draws an extra state label
 * whose icon shows whether the group is collapsed or expanded, optionally faded by a per-node
 * alpha style property. When drawBorder is set, collapsed groups also get a scaled thumbnail of
 * their inner graph drawn inside the node. prepareStyle points one cached ItemLabel at each node
 * in turn, and painting, hit testing (hitsStyle) and findEditor all share it, so painting that
 * label holds the lock on this object. findEditor returns a NodeActionHandler tool that runs the
 * view's expand or collapse action when the state label is clicked. refreshNode replaces a group
 * label that still matches a fresh GroupItem's defaults with this painter's own defaults.
 */
package view.hierarchy;

import app.geom.Bounds;
import app.geom.Insets;
import app.canvas.FeatureRenderer;
import app.canvas.ConfigurableItem;
import app.canvas.Document2;
import app.canvas.View2;
import app.canvas.ActionFactory;
import app.canvas.Context2;
import app.canvas.Event;
import app.canvas.Tool;
import app.canvas.ItemLabel;
import app.canvas.Item2;
import app.canvas.DefaultPainter;
import app.canvas.RenderHints;
import app.canvas.ToolBase;
import app.graph.Graph;
import app.graph.Node2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;

public class GroupNodePainter implements ConfigurableItem.ContainsTest, ConfigurableItem.EditorProvider, ConfigurableItem.Initializer, ConfigurableItem.Painter
{
    /**
     * Style property key that getStateAlpha reads from a ConfigurableItem; only an Alpha value
     * stored under it changes the state label's opacity, and anything else leaves the label fully
     * opaque.
     */
    public static final String STATE_STYLE_KEY = "y.view.hierarchy.GroupNodePainter.GROUP_STATE_STYLE";

    /**
     * Reference label taken from a freshly built GroupItem; stylesEqual compares a node's label
     * against it to tell whether that label was ever customised.
     */
    private static final ItemLabel DEFAULT_STYLE = new GroupItem().getLabel();

    /**
     * One label reused for every node this painter handles; prepareStyle points it at one node at
     * a time, so painting it depends on the lock taken in paintStyled.
     */
    private ItemLabel styleCache;
    private final ConfigurableItem.Painter delegate;
    /**
     * Starts as false, so collapsed groups get no inner-graph thumbnail until setDrawBorder(true)
     * is called.
     */
    private boolean drawBorder;
    private boolean iconsEnabled = true;
    /**
     * prepareStyle compares these icons by reference, not by equals, to decide whether the cached
     * label's icon must be replaced.
     */
    private Icon collapsedIcon = GroupIcons.COLLAPSED;
    private Icon expandedIcon = GroupIcons.EXPANDED;

    public GroupNodePainter()
    {
        this(new DefaultPainter());
    }

    public GroupNodePainter(ConfigurableItem.Painter delegate)
    {
        this.delegate = delegate;
    }

    public ConfigurableItem.Painter getDelegate()
    {
        return delegate;
    }

    /**
     * The delegate draws the node body first, and the thumbnail and state label are then painted
     * on top of it.
     */
    public void paint(Item2 context2, Graphics2D graphics2D)
    {
        delegate.paint(context2, graphics2D);

        if (context2 instanceof GroupFeature)
		{
            if (((GroupFeature)context2).isCollapsed() && drawBorder)
			{
                paintGroupIcon(context2, graphics2D);
            }
        }

        paintStyled(context2, graphics2D, false);
    }

    /**
     * The simplified path never draws the thumbnail but still draws the state label after the
     * delegate.
     */
    public void paintSimplified(Item2 context2, Graphics2D graphics2D)
    {
        delegate.paintSimplified(context2, graphics2D);

        paintStyled(context2, graphics2D, true);
    }

    protected void paintStyled(Item2 context2, Graphics2D graphics2D, boolean overlay)
    {
        synchronized(this)
        {
            ItemLabel style = prepareStyle(context2);

            // prepareStyle as written always returns the cache; this check covers a subclass
            // override that returns null.
            if (style == null) return;

            // Nothing is drawn when the Graphics2D carries the low-detail hint; any other value,
            // including no hint at all, goes on.
            if (!RenderHints.DETAIL_LOW.equals(graphics2D.getRenderingHint(RenderHints.DETAIL_KEY)))
            {
                float state_alpha;
                // An alpha of 1 or more paints the label directly; with Link.debugChecks off the
                // method returns here without using the buffer.
                if ((state_alpha = getStateAlpha(context2)) >= 1f)
                {
                    style.paint(graphics2D);
                    if (!Link.debugChecks) return;
                }

                // An alpha at or below zero draws nothing; values strictly between 0 and 1 take
                // the buffered, translucent path.
                if (state_alpha > 0f)
				{
                    //paint into a buffer first, then draw it translucently.
                    Bounds x = style.getBox();

                    // The buffer covers the label box rounded outward to whole pixels: a box at
                    // x=10.4 with width 20.2 gives ceil(30.6) - floor(10.4) = 31 - 10 = 21 pixels.
                    int w = (int)Math.ceil(x.x + x.width)
                    - (int)Math.floor(x.x);
                    int h = (int)Math.ceil(x.y + x.height)
                    - (int)Math.floor(x.y);

                    BufferedImage img = new BufferedImage(w, h,
                                                          BufferedImage.TYPE_INT_ARGB);
                    Graphics2D gfx = img.createGraphics();

                    // Shifting by the box origin draws the label at the buffer's top-left corner;
                    // the matching translate on graphics2D then puts the image back at the box
                    // position.
                    gfx.translate(-x.x, -x.y);

                    style.paint(gfx);

                    gfx.dispose();

                    // The composite and transform are saved and later restored so the alpha and
                    // the translation do not carry over into later painting on the same
                    // Graphics2D.
                    Composite comp = graphics2D.getComposite();
                    AffineTransform at = graphics2D.getTransform();

                    graphics2D.translate(x.x, x.y);
                    graphics2D.setComposite(AlphaComposite
                        .getInstance(AlphaComposite.SRC_OVER, state_alpha));
                    graphics2D.drawImage(img, 0, 0, null);
                    graphics2D.setTransform(at);
                    graphics2D.setComposite(comp);
                }
            }
        }//sync
    }

    /**
     * Returns the node's Alpha value, which Alpha.setValue has already clamped to the 0 to 1
     * range; returns 1 for items that are not ConfigurableItem, or when the property is missing or
     * of another type.
     */
    protected float getStateAlpha(Item2 node)
    {
        if (node instanceof ConfigurableItem)
		{
            Object alpha = ((ConfigurableItem)node).getStyleProperty(STATE_STYLE_KEY);
            if (alpha instanceof Alpha)
			{
                return ((Alpha)alpha).getValue();
            }
        }
        return 1f; //default
    }

    /**
     * Draws the nested graph of a group as a thumbnail. The thumbnail is fitted and centred inside
     * the node, in the area left after removing the insets and the label strip.
     */
    protected void paintGroupIcon(Item2 context2, Graphics2D graphics2D)
    {
        boolean debugChecks = Link.debugChecks;

        Node2 owner = context2.getNode();
        Link tree_and_root;
        // There is nothing to draw when no hierarchy Link covers the node's graph, or when the
        // node has no inner graph.
        if ((tree_and_root = lookupGroup(owner.getGraph())) == null) return;

        if (!tree_and_root.hasGroup(owner)) return;

        Document2 group = (Document2)tree_and_root.groupOf(owner);
        Insets insets = getInsets(context2);

        //icon_w and icon_h are the width and height of the area
        //allotted to the icon.
        double icon_w, icon_h;
        // Example: a 100 by 80 node with insets of 15 on every side leaves a 70 by 50 area, whose
        // centre lies 50 right and 40 below the node's corner.
        icon_h = context2.getHeight() - insets.top - insets.bottom;
        icon_w = context2.getWidth() - insets.left - insets.right;

        //x and y are our target translation coordinates.
        double x, y;
        x = context2.getX() + insets.left + 0.5 * icon_w;
        y =    context2.getY() + insets.top + 0.5 * icon_h;

        ItemLabel container_style;

        // Only the first label counts, and only when it is visible and uses model 1; its height or
        // width is then taken out of the icon area on the side where it sits.
        if (context2.labelCount() > 0)
        {
            container_style = context2.getLabel();
            if (container_style.isVisible())
            {
                switch (container_style.getModel())
                {
                    case 1:
                        // make room for the label depending on its position
                        switch (container_style.getPosition())
                        {
                            // With Link.debugChecks off, each case stops at its break. For these
                            // positions the label height is removed and the centre moves down by
                            // half of it; a 20-high label turns icon_h 50 into 30 and moves y down
                            // by 10.
                            case 102:
                            case 117:
                            case 118:
                            {
                                icon_h -= container_style.getHeight();
                                y += container_style.getHeight() / 2d;
                                if (!debugChecks) break;
                            }
                            // For these positions the label height is removed and the centre moves
                            // up by half the label height.
                            case 101:
                            case 119:
                            case 120:
                            {
                                icon_h -= container_style.getHeight();
                                y -= container_style.getHeight() / 2d;
                                if (!debugChecks) break;
                            }
                            // The label width is removed and the centre shifts right by half of
                            // it.
                            case 115:
                            {
                                icon_w -= container_style.getWidth();
                                x += container_style.getWidth() / 2d;
                                if (!debugChecks) break;
                            }
                            // The label width is removed and the centre shifts left by half of it.
                            case 116:
                            {
                                icon_w -= container_style.getWidth();
                                x -= container_style.getWidth() / 2d;
                            }
                        }
                        break;
                }
            }
        }

        // If the area is 5 units or less in either direction, nothing is painted.
        if (icon_w <= 5 || icon_h <= 5) return;

        AffineTransform at = graphics2D.getTransform();

        graphics2D.translate(x, y);

        // A single scale factor keeps the inner graph's aspect ratio. A 140 by 200 bounding box in
        // a 70 by 50 area gives s_w 0.5 and s_h 0.25, so s = 0.25 and the box fits by its height.
        Rectangle r = group.getBoundingBox();

        double s_w = icon_w / r.getWidth();
        double s_h = icon_h / r.getHeight();

        double s = Math.min(s_w, s_h);

        graphics2D.scale(s, s);
        // Moves the centre of the bounding box onto the translated origin, which is the centre of
        // the icon area.
        graphics2D.translate(-r.getCenterX(), -r.getCenterY());

        // Effective on-screen scale: the thumbnail scale multiplied by the x scale the view
        // transform already had.
        double rs = s * at.getScaleX();

        Double rs2 = (Double)graphics2D.getRenderingHint(RenderHints.ZOOM_THRESHOLD);
        FeatureRenderer fr = new FeatureRenderer();
        // With no zoom-threshold hint, or when the effective scale is above the threshold, the
        // full rendering is used; with Link.debugChecks off the method then restores the transform
        // and returns.
        if (rs2 == null || rs > rs2)
        {
            fr.paintFull(graphics2D, group);
            if (!debugChecks)
            {
                graphics2D.setTransform(at);
                return;
            }
        }

        // At or below the threshold, a coarse rendering is drawn only while four times the scale
        // still exceeds it. With a threshold of 0.4, a scale of 0.2 gives 0.8 > 0.4 and is drawn,
        // while a scale of 0.05 draws nothing.
        if ((4d * rs) > rs2)
        {
            fr.paintCoarse(graphics2D, group);
        }

        // Restores the view transform saved before the thumbnail's translate and scale.
        graphics2D.setTransform(at);
    }

    /**
     * Group features supply their own insets; any other item gets a uniform margin of 15.
     */
    protected Insets getInsets(Item2 context2)
    {
        if (context2 instanceof GroupFeature)
        {
            return ((GroupFeature)context2).getInsets();
        }
        return new Insets(15d, 15d, 15d, 15d);
    }

    public Icon getCollapsedIcon()
    {
        return collapsedIcon;
    }

    public void setCollapsedIcon(Icon collapsedIcon)
    {
        this.collapsedIcon = collapsedIcon;
    }

    public Icon getExpandedIcon()
    {
        return expandedIcon;
    }

    public void setExpandedIcon(Icon expandedIcon)
    {
        this.expandedIcon = expandedIcon;
    }

    public void setIconsEnabled(boolean iconsEnabled)
    {
        this.iconsEnabled = iconsEnabled;
    }

    public boolean isIconsEnabled()
    {
        return iconsEnabled;
    }

    /**
     * Points the shared label at the node and sets its icon: collapsed group features get the
     * collapsed icon, other group features the expanded icon, and all other items no icon.
     */
    protected ItemLabel prepareStyle(Item2 node)
    {
        boolean debugChecks = Link.debugChecks;

        // Created the first time it is needed, with position 117 and distance 1.0; later calls
        // never reset these values.
        if (styleCache == null)
        {
            styleCache = new ItemLabel();
            styleCache.setPosition((byte) 117);
            styleCache.setDistance(1.0);
        }

        // The owner is cleared first, so the label is detached from the previous node while its
        // icon is being changed.
        styleCache.setOwner((Item2)null);

        if (node instanceof GroupFeature)
        {
            if (((GroupFeature)node).isCollapsed())
            {
                // The icon is replaced only when it differs by reference, which avoids a set call
                // when consecutive nodes are in the same state.
                if (styleCache.getIcon() == collapsedIcon)
                {
                    styleCache.setOwner(node);
                    return styleCache;
                }
                styleCache.setIcon(collapsedIcon);
                if (!debugChecks)
                {
                    styleCache.setOwner(node);
                    return styleCache;
                }
            }
            if (styleCache.getIcon() == expandedIcon)
            {
                styleCache.setOwner(node);
                return styleCache;
            }
            styleCache.setIcon(expandedIcon);

            if (!debugChecks)
            {
                styleCache.setOwner(node);
                return styleCache;
            }
        }

        // Items that are not group features end up with a label that has no icon and is owned by
        // the node.
        if (styleCache.getIcon() != null)
        {
            styleCache.setIcon((Icon)null);
        }

        styleCache.setOwner(node);

        return styleCache;
    }

    /**
     * Looks up the hierarchy Link that manages the given graph; paintGroupIcon treats a null
     * result as no hierarchy.
     */
    protected Link lookupGroup(Graph group)
    {
        return Link.forGroup(group);
    }

    public boolean isDrawBorder()
    {
        return drawBorder;
    }

    public void setDrawBorder(boolean drawBorder)
    {
        this.drawBorder = drawBorder;
    }

    /**
     * Tool bound to one item and one view that expands or collapses the item's group when its
     * state label is clicked; subclasses define the hit area.
     */
    public static abstract class NodeActionHandler extends ToolBase
    {
        private final Item2 node;
        private final View2 view;

        protected NodeActionHandler(Item2 node, View2 view)
        {
            this.node = node;
            this.view = view;
        }

        /**
         * Accepts only events whose point lies in the hit area that hit defines.
         */
        public boolean accepts(Event ctx)
        {
            return hit(node, ctx.getX(), ctx.getY());
        }

        public void onMouse(Event ctx)
        {
            // Moving outside the hit area ends the tool, so it stops capturing events for this
            // node.
            if (!hit(node, ctx.getX(), ctx.getY()))
            {
                finish();
                return;
            }

            // Only event id 500 triggers an action; any other id inside the hit area is ignored.
            if (ctx.getId() == 500)
            {
                Node2 owner = node.getNode();
                if (owner == null || owner.getGraph() == null) return;
                Link tree_and_root = Link.forGroup(view.getDocument());
                // Acts only when the view's document belongs to a hierarchy that also covers the
                // node's graph.
                if (tree_and_root == null || !tree_and_root.matches(owner.getGraph())) return;

                boolean action = false;
                checks:
                {
                    // A node with an inner graph is expanded; otherwise an expanded node is
                    // collapsed. With Link.debugChecks off the two branches exclude each other,
                    // and the tool finishes only if one of them ran.
                    if (tree_and_root.hasGroup(owner))
                    {
                        performExpand(owner, tree_and_root);
                        action = true;
                        if (!Link.debugChecks) break checks;
                    }

                    if (tree_and_root.isExpanded(owner))
                    {
                        performCollapse(owner, tree_and_root);
                        action = true;
                    }
                }

                if (action)
                {
                    finish();
                }
            }
        }

        protected abstract boolean hit(Item2 node, double x, double y);

        protected void performExpand(Node2 owner, Link tree_and_root)
        {
            runAction(owner, ActionFactory.EXPAND, view);
        }

        protected void performCollapse(Node2 owner, Link tree_and_root)
        {
            runAction(owner, ActionFactory.COLLAPSE, view);
        }

        /**
         * Runs the view action registered under action_id; nothing happens if no action is found.
         */
        private static void runAction(Node2 context_node, Object action_id,
                                             View2 context_view)
        {
            Action action;
            if ((action = findAction(action_id, context_view)) == null)
            {
                return;
            }

            // The selection is reset to just this node before the action fires, because the action
            // receives only the view as its source and should see this node selected.
            if (context_node != null)
            {
                Document2 graph = context_view.getDocument();

                graph.clearSelection();
                graph.setSelected(context_node, true);
            }

            action.actionPerformed(new ActionEvent(context_view,
                                                   ActionEvent.ACTION_PERFORMED, ""));
        }

        /**
         * An entry in the canvas component's ActionMap takes precedence; otherwise a fresh default
         * map is built with ActionFactory and the entry is taken from it, which can also be null.
         */
        private static Action findAction(Object id, View2 view)
        {
            ActionMap amap = view.getCanvasComponent().getActionMap();

            if (amap != null)
            {
                Action result;

                if ((result = amap.get(id)) != null)
                {
                    return result;
                }
            }

            return new ActionFactory(view).createActionMap().get(id);
        }
    }

	/**
	 * Returns an editing tool only for a GroupItem whose state label contains the point; any other
	 * item or point yields null.
	 */
	@Override
    public Tool findEditor(Item2 item,
            View2 view2, double x, double y,
            Context2 hitInfo)
    {
        if (item instanceof GroupItem)
        {
            if (hitsStyle(item, x, y))
            {
                return new NodeActionHandler(item, view2)
                {
                    protected boolean hit(Item2 node, double x, double y)
                    {
                        return GroupNodePainter.this.hitsStyle(node, x, y);
                    }
                };
            }
            return null;
        }
        return null;
    }

    /**
     * Tests the point against the state label as prepared for this item; as a side effect the
     * shared label's owner becomes this item.
     */
    protected boolean hitsStyle(Item2 item, double x, double y)
    {
        ItemLabel style;
        if ((style = prepareStyle(item)) != null)
        {
            return style.contains(x, y);
        }
        return false;
    }

	/**
	 * Applies this painter's defaults to a GroupItem's label only while that label still matches a
	 * fresh GroupItem's label, so labels a user has changed are left alone.
	 */
	@Override
    public void refreshNode(Item2 context2)
    {
        if (context2 instanceof GroupItem)
        {
            ItemLabel node_style = ((GroupItem)context2).getLabel();

            if (node_style != null && stylesEqual(context2, node_style))
            {
                applyDefaultStyle(context2, node_style);
            }
        }
    }

    /**
     * Returns true when every listed property of nodestyle matches DEFAULT_STYLE. Primitive values
     * are compared with ==, objects with equals, and the label model, configuration and painter
     * only by their class.
     */
    protected boolean stylesEqual(Item2 context2, ItemLabel nodestyle)
    {
        boolean compareElements = false;

        boolean x = true;

        // equal if defaultconfiguration = stored configuration

        x &= DEFAULT_STYLE.getAlignment() == nodestyle.getAlignment();
        x &= DEFAULT_STYLE.getAutoSizePolicy() == nodestyle.getAutoSizePolicy();
        x &= equalsMaybeClass(DEFAULT_STYLE.getBackgroundColor(),nodestyle.getBackgroundColor(),compareElements);
        x &= equalsMaybeClass(DEFAULT_STYLE.getBox(),nodestyle.getBox(),compareElements);
        x &= equalsMaybeClass(DEFAULT_STYLE.getLineColor(),nodestyle.getLineColor(),compareElements);
        x &= DEFAULT_STYLE.getFontSize() == nodestyle.getFontSize();
        x &= DEFAULT_STYLE.getFontStyle() == nodestyle.getFontStyle();
        x &= DEFAULT_STYLE.isUnderlined() == nodestyle.isUnderlined();
        x &= equalsMaybeClass(DEFAULT_STYLE.getFontName(),nodestyle.getFontName(),compareElements);
        x &= DEFAULT_STYLE.getHeight() == nodestyle.getHeight();
        x &= DEFAULT_STYLE.getHorizontalTextPosition() == nodestyle.getHorizontalTextPosition();
        x &= equalsMaybeClass(DEFAULT_STYLE.getIcon(),nodestyle.getIcon(),compareElements);
        x &= equalsMaybeClass(DEFAULT_STYLE.getInsets(),nodestyle.getInsets(),compareElements);
        x &= DEFAULT_STYLE.getVerticalTextPosition() == nodestyle.getVerticalTextPosition();
        x &= equalsMaybeClass(DEFAULT_STYLE.getText(),nodestyle.getText(),compareElements);
        // Passing !compareElements, which is true, compares only the classes, so two distinct
        // label models of the same type count as equal.
        x &= equalsMaybeClass(DEFAULT_STYLE.getLabelModel(),nodestyle.getLabelModel(),!compareElements);
        x &= equalsMaybeClass(DEFAULT_STYLE.getModelParameter(),nodestyle.getModelParameter(),compareElements);
        x &= DEFAULT_STYLE.getModel() == nodestyle.getModel();
        x &= equalsMaybeClass(DEFAULT_STYLE.getConfiguration(),nodestyle.getConfiguration(),!compareElements);
        x &= equalsMaybeClass(DEFAULT_STYLE.getTextColor(),nodestyle.getTextColor(),compareElements);
        x &= DEFAULT_STYLE.getPosition() == nodestyle.getPosition();
        x &= DEFAULT_STYLE.getRotationAngle() == nodestyle.getRotationAngle();
        x &= equalsMaybeClass(DEFAULT_STYLE.getUserData(),nodestyle.getUserData(),compareElements);
        x &= equalsMaybeClass(DEFAULT_STYLE.getToolTipText(),nodestyle.getToolTipText(),compareElements);
        x &= equalsMaybeClass(DEFAULT_STYLE.getFont(),nodestyle.getFont(),compareElements);
        x &= equalsMaybeClass(DEFAULT_STYLE.getPainter(),nodestyle.getPainter(),!compareElements);
        x &= DEFAULT_STYLE.getDistance() == nodestyle.getDistance();
        x &= DEFAULT_STYLE.getWidth() == nodestyle.getWidth();

        if (Link.debugChecks) Graph.debugCounter++;
        return x;
    }

    protected void applyDefaultStyle(Item2 context2, ItemLabel nodestyle)
    {
        nodestyle.setPosition((byte) 102);
        nodestyle.setFontSize(16);
        nodestyle.setTextColor(Color.darkGray);
        nodestyle.setBackgroundColor(Color.white);
        nodestyle.setAlignment((byte) 2);
        nodestyle.setAutoSizePolicy((byte) 1);
        nodestyle.setDistance(0.0);
    }

    /**
     * Equality check that accepts null. When compare_classes is set, each non-null side is first
     * replaced by its class, and null still matches only null.
     */
    private static boolean equalsMaybeClass(Object a, Object b,
            boolean compare_classes)
    {
        if (compare_classes)
        {
            if (a != null) a = a.getClass();
            if (b != null) b = b.getClass();
        }
        return ((a == b) || (a != null && a.equals(b)));
    }

    /**
     * Hit test for the whole node: uses the delegate's test when the delegate offers one,
     * otherwise the bounds rectangle including its edges, and then the first label as a fallback.
     */
    public boolean containsPoint(Item2 context2, double x, double y)
    {
        if (delegate instanceof ConfigurableItem.ContainsTest)
        {
            if (((ConfigurableItem.ContainsTest)delegate).containsPoint(context2, x, y))
            {
                return true;
            }
        }
        else
        {
            if (x >= context2.getX()
            && x <= context2.getX() + context2.getWidth()
            && y >= context2.getY()
            && y <= context2.getY() + context2.getHeight()
            )
            {
                return true;
            }
        }

        // A point on the first label also counts as inside, even when it lies outside the node
        // body.
        if (context2.labelCount() > 0)
        {
            if (context2.getLabel().contains(x, y)) return true;
        }

        return false;
    }

    /**
     * Opacity holder that can be stored under STATE_STYLE_KEY; setValue keeps its value between 0
     * and 1.
     */
    public static final class Alpha
    {
        private float value;

        public float getValue()
        {
            return value;
        }

        /**
         * Out-of-range values are clamped, so -0.2 stores 0 and 1.3 stores 1; with
         * Link.debugChecks off these cases return right after clamping.
         */
        public void setValue(float value)
        {
            boolean debugChecks = Link.debugChecks;

            if (value < 0f) { this.value = 0f; if (!debugChecks) return; }
            if (value > 1f) { this.value = 1f; if (!debugChecks) return; }

            this.value = value;
        }
    }
}
