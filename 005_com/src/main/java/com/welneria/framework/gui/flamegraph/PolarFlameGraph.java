package com.welneria.framework.gui.flamegraph;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.flamegraph.action.PreviousRootAction;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The PolarFlameGraph represents a flame graph in polar form, starting with a single root
 * node at the center of the panel, with successive stack levels radiating outward.
 * <p>
 * A polar flame graph node is drawn as a wedge within a ring. All nodes at a given stack
 * level appear on the ring defined by that level. The angle of a wedge relative to the
 * entire ring shows the node's extent.
 * <p>
 * At most {@link #MAX_LEVELS} rings are shown; their thickness is given by {@link #ringWeights}.
 */
public class PolarFlameGraph<F extends FlameGraphNode> extends JPanel implements FlameView<F> {


	public static final String NAME = "polarFlameGraph";

	public static final float TWO_PI = (float)(2.0 * Math.PI);

	public static final int MAX_LEVELS = 9;

	private static final float BASE_WEIGHT = 3.0f;
	private static final float UNIT_WEIGHT = 1.0f;
	private static final float QUARTER = 1.0f / 4.0f;

	/**
	 * Static initialization order matters: ringWeights must be built before weightSum and
	 * normalizedWeights, which read it.
	 */
	private static final float[] ringWeights = buildRingWeights();

	// Ring weights (not normalized) decrease linearly from 1.0 for the first ring
	// to 0.25 for the last ring. BASE_WEIGHT is the weight of the center node.

	private static final float weightSum = sumRingWeights();

	/**
	 * Normalized so that the center plus all rings sum to 1.0, the full radius; with 9 levels
	 * weightSum is 3 + 5.625 = 8.625.
	 */
	private static final float[] normalizedWeights = normalizeRingWeights();

	// The fraction of the radius filled by the center node
	private static final float innerRatio = BASE_WEIGHT / weightSum;
	/**
	 * Fraction of the radius taken by the first (thickest) ring; used as the target ring thickness
	 * while morphing.
	 */
	private static final float outerRatio = UNIT_WEIGHT / weightSum;
	/**
	 * Radius fraction a ring start moves toward while morphing.
	 */
	private static final float ratioRange = (innerRatio-outerRatio);

	private static final int MARGIN = 30;

	private FlameGraphNavigation<F> model;

	private static float[] buildRingWeights() {
		float[] ringWeights = new float[MAX_LEVELS];
		for (int i = 0; i < MAX_LEVELS; i++ ) {
			// Linear blend from UNIT_WEIGHT at ring 0 to QUARTER at ring MAX_LEVELS-1; with 9
			// levels ring 4 gets 0.5*0.25 + 0.5*1.0 = 0.625.
			ringWeights[i] = ( (float)i / (float)(MAX_LEVELS-1) ) * QUARTER + ( (float)(MAX_LEVELS-1-i) / (float)(MAX_LEVELS-1) ) * UNIT_WEIGHT;
		}
		return ringWeights;
	}

	private static float sumRingWeights() {
		float sum = BASE_WEIGHT;
		for (int i=0; i < MAX_LEVELS; i++) {
			sum += ringWeights[i];
		}
		return sum;
	}

	private static float[] normalizeRingWeights() {
		float[] normalizedWeights = new float[MAX_LEVELS];
		for (int i=0; i < MAX_LEVELS; i++) {
			normalizedWeights[i] = ringWeights[i] / weightSum;
		}
		return normalizedWeights;
	}

	/**
	 * Keyed by node and only valid for the current size; cleared on resize and bypassed while an
	 * animation runs.
	 */
	private Map<F,Cell> shapeCache = new HashMap<>();

	/**
	 * Creates a polar view of the given {@link FlameGraphNavigation} model.
	 */
	public PolarFlameGraph(FlameGraphNavigation<F> model) {
		super();
		this.model = model;

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				model.setMousePoint(e.getPoint());
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				model.setMousePoint((Point) null);
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				requestFocus();
			}
		});
		setFocusable(true);
		setRequestFocusEnabled(true);

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Cached wedges are in pixels, so a size change makes every entry stale.
				shapeCache.clear();
			}
		});
		// Lets MigLayout keep the panel square, matching getPreferredSize.
		putClientProperty("migLayout.dynamicAspectRatio", Boolean.TRUE);
		setName(NAME);
	}

	public FlameGraphNavigation<F> getModel() { return model; }

	/**
	 * The preferred size is a square whose side is the current height, but at least 100 pixels.
	 *
	 * @return the preferred size of the panel
	 */
	@Override
	public Dimension getPreferredSize() {
		int length = Math.max(getHeight(), 100);
		return new Dimension(length, length);
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void repaintAll() {
		repaint();
	}

	@Override
	public void repaintRegion(Rectangle dirty) {
		repaint(dirty);
	}

	@Override
	public Dimension measure(Graphics2D g2) {
		// Clips to the full panel so paint draws every wedge rather than only a dirty region.
		g2.setClip(new Rectangle(0,0, getWidth(), getHeight()));
		paint(g2);
		return getSize();
	}

	/**
	 * Polar graphs do not highlight single nodes; the whole panel is repainted.
	 */
	@Override
	public void highlight(FlameComponentBase.Hit<F> hit) {
		repaint();
	}

	/**
	 * @return always <code>false</code> for polar graphs
	 */
	@Override
	public boolean isSelectable() {
		return false;
	}

	/**
	 * Finds the node whose wedge lies under the given point.
	 *
	 * @param point of the cursor on the graph
	 * @return the node that contains the <code>point</code> if it's over a wedge, <code>null</code> if it isn't
	 */
	@Override
	public FlameComponentBase.Hit<F> hitTest(Point point) {

		int diameter = getDiameter();
		int totalRadius = computeRadius();
		double center = diameter * 0.5;
		// Distance from the center of the square of side getDiameter, which sits at the top-left
		// when the panel is wider or taller than it is square.
		float radius = (float)point.distance(center, center);
		float relative = radius / (float)totalRadius;

		// Points beyond the outer ring hit nothing; the center node area falls below every ring
		// start and also returns null.
		if (relative > 1) return null;

		return visitRings( (e, level, extent, ringWeight) -> {
			// Strict bounds, so a point exactly on a ring border matches neither ring.
			if (relative > extent && relative < extent+ringWeight) {
				float start = angleOf(point, center);
				// Probes an arc about one pixel long at this radius, expressed as a fraction of a
				// full turn.
				F found = e.nodeAt( start, start + 1 / (radius*TWO_PI), model.getRoot() );
				if (found != null)
					return new FlameComponentBase.Hit<>(found, level);
			}
			return null;
		});
	}

	@Override
	public Rectangle getEntryBounds(FlameComponentBase.Hit<F> hit) {
		Rectangle rect = boundsOf(hit.node);
		int diameter = getDiameter();
		if (rect != null) {
			// Copies the rectangle so translating it leaves nothing shared changed.
			rect = rect.getBounds();
			// Bounds are relative to the center; shifted into component coordinates.
			rect.translate(diameter/2, diameter/2);
			return rect;
		}
		return null;
	}

	private Rectangle boundsOf(F node) {
		return visitRings( (e, level, extent, ringWeight) -> {
			if (e.getNodes().contains(node) ) {
				return computeBounds(node, extent, ringWeight);
			}
			return null;
		});
	}

	private Rectangle computeBounds(F node, float inner, float weight) {
		// Despite the name this is the radius in pixels.
		int totalDiameter = computeRadius();
		FlameGraphNode root = model.getRoot();
		float iRad = inner * (float)totalDiameter;
		float oRad = iRad + weight * (float)totalDiameter;
		// About one pixel of arc as a fraction of a turn, widening very thin wedges so they still
		// get a non-empty box.
		float fudge = 1/(iRad*TWO_PI);
		float start = node.getStart(root)-fudge;
		float end = start + fudge + Math.max(node.getExtent(root),fudge);

		Point p1 = polarToPoint(iRad, start);
		Point p2 = polarToPoint(iRad, end);
		Point p3 = polarToPoint(oRad, start);
		Point p4 = polarToPoint(oRad, end);

		// A wedge spanning half a turn reaches the leftmost point of its outer circle, which no
		// corner shows, so the bound is pushed to -oRad. The right edge has no such check.
		int min = clampExtent(Math.min(Math.min(Math.min(p1.x,p2.x),p3.x),p4.x), start, end, 0.5d, -oRad);
		// Screen y grows downward and angles are negated, so a quarter turn is the top of the
		// circle.
		int min_y = clampExtent(Math.min(Math.min(Math.min(p1.y,p2.y),p3.y),p4.y), start, end, 0.25d, -oRad);
		int max = Math.max(Math.max(Math.max(p1.x,p2.x),p3.x),p4.x);
		int max_y = clampExtent(Math.max(Math.max(Math.max(p1.y,p2.y),p3.y),p4.y), start, end, 0.75d, oRad );

		return new Rectangle(min,min_y,max-min,max_y-min_y);
	}

	/*
	  If the wedge crosses the given fraction of a full turn, the bound is pushed out to the
	  outer radius in that direction; otherwise the corner coordinate is used.
	 */
	private int clampExtent(int coord, float start_perc, float end_perc, double fill_point_perc, float midpoint) {
		return start_perc < fill_point_perc && end_perc > fill_point_perc ? (int)midpoint : coord;
	}

	private Point polarToPoint(float radius, float perc) {
		float theta = TWO_PI * perc;
		// Angles are negated because screen y points down; this keeps counter-clockwise fractions
		// consistent with Arc2D and angleOf.
		return new Point( (int)(radius * Math.cos(-theta)), (int)(radius * Math.sin(-theta)) );
	}

	/*
	 * Angle of the point around the center as a fraction of a full turn, in [0, 1).
	 */
	private float angleOf(Point point, double center) {
		// Screen y is flipped so the angle grows counter-clockwise from the positive x axis,
		// matching the drawn arcs.
		float percentage = (float)(Math.atan2(center-point.y,point.x - center) / TWO_PI);
		if (percentage < 0) {
			// atan2 returns (-pi, pi]; negative fractions are wrapped into [0, 1).
			percentage = 1 + percentage;
		}
		return percentage;
	}

	@Override
	public void onExit() {}

	/**
	 * Selects the node within the <code>selection</code> and navigates to it.
	 *
	 * @param selection
	 */
	@Override
	public void select(FlameComponentBase.Hit<F> selection) {
		model.setSelection(selection);
		Rectangle bounds = getEntryBounds(selection);
		if (bounds != null) {
			// Navigation gets the center of the node's bounds in component coordinates; nothing
			// happens when the node lies beyond MAX_LEVELS.
			model.navigateTo(selection.node, new Point( (int)bounds.getCenterX(), (int)bounds.getCenterY() ));
			model.notifyChanged();
		}
	}

	/**
	 * Repaints the whole polar graph.
	 *
	 * @see #refresh()
	 */
	@Override
	public void refreshAll() {
		repaint();
	}

	public Cell cellFor(F target) {
		int diameter = computeRadius();

		FlameGraphNode root = model.getRoot();
		return visitRings( (e, level, extent, ringWeight) -> {
			for (F node : e.getNodes()){
				// Identity comparison, unlike the equals check used by boundsOf.
				if (node == target) return createCell(diameter, root,null, extent, ringWeight, node);
			}
			return null;
		});

	}

	/**
	 * Fills the background and paints the rings.
	 *
	 * @param g the {@link Graphics} context in which to paint
	 */
	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(SwingUtils.getControlBackgroundColor());
		g.fillRect(0,0,getWidth(), getHeight());
		paintRings( (Graphics2D) g);
	}

	private void paintRings(Graphics2D g2) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int diameter = getDiameter();
		int totalRadius = computeRadius();
		// All wedge geometry is relative to the center, so the origin moves there once here.
		g2.translate(diameter/2, diameter/2);

		int radius = totalRadius;
		FlameGraphNode root = model.getRoot();
		FlameGraphNavigation<F>.MorphAnimation anim = model.getAnimation();
		Rectangle2D clip = g2.getClip().getBounds2D();

		Rectangle centerRect = centerBounds(true);

		// Shows the back icon only when idle, hovering the center, the loading action is enabled
		// and the center is in the dirty region.
		if (anim == null && clip.intersects(centerRect) && model.isOverNavigation() && model.getLoading().isEnabled()) {
			paintCenterIcon(g2, PreviousRootAction.LARGE_ICON);
		}

		visitRings( (e, level, extent, ringWeight) -> {
			for (F node : e.getNodes()) {
				// First pass without a cell skips nodes hidden by a morph before building any
				// shape.
				if ( !isVisible(anim, node, null, clip) ) continue;
				Cell cell = createCell(radius, root, anim, extent, ringWeight, node);
				if ( isVisible(anim, node, cell, clip) ) {
					g2.setColor(model.getColor(node));
					if (anim != null)
						g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, morphAlpha(extent, anim)));

					paintCell(cell, node, g2);
				}
			}
			return null;
		});
	}

	protected void paintCell(Cell cell, F node, Graphics2D g2) {
		g2.fill(cell.shape);
	}

	private void paintCenterIcon(Graphics2D g2, Icon icon) {
		icon.paintIcon(this, g2, -PreviousRootAction.LARGE_ICON.getIconWidth()/2, -PreviousRootAction.LARGE_ICON.getIconHeight()/2);
	}

	private Cell createCell(int diameter, FlameGraphNode root, FlameGraphNavigation<F>.MorphAnimation anim, float extent, float ringWeight, F node) {
		Cell cell;
		// Animated frames always rebuild the shape and are never cached, since geometry changes
		// each frame.
		if (anim == null) {
			cell = shapeCache.get(node);
			if (cell != null) return cell;
		}
		Shape shape = createWedgeShape(extent, ringWeight, diameter, node, root);
		Rectangle bounds = computeBounds(node, extent, ringWeight);
		cell = new Cell(shape, bounds);
		if (anim == null) shapeCache.put(node, cell);
		return cell;
	}

	private boolean isVisible(FlameGraphNavigation<F>.MorphAnimation anim, F node, Cell cell, Rectangle2D clip) {
		if (anim != null) {
			// During a morph only the node being navigated to is drawn.
			if (anim.getState().isMorphing()) {
				return anim.getNode() == node;
			}
			// draw every node while not morphing
			return true;
		}
		if (cell != null) {
			return clip.intersects(cell.bounds);
		}
		return true;
	}

	// leaves a margin of MARGIN pixels on each side
	private int computeRadius() {
		// A component smaller than 2*MARGIN gives a zero or negative radius.
		return (getDiameter() - 2 * MARGIN)/2;
	}

	public int getDiameter() {
		return Math.min(getHeight(), getWidth());
	}

	private Shape createWedgeShape(float offset, float thickness, float maxRadius, F node, FlameGraphNode root) {
		FlameGraphNavigation<F>.MorphAnimation anim = model.getAnimation();
		float rad = morphRadius(offset, anim);
		float edge = morphAngle(thickness, anim);
		float start = morphScale(node.getStart(root), anim);
		float extent = morphOffset(node.getExtent(root), anim);
		float weightedMax = rad * maxRadius;
		float weightedEdge = edge * maxRadius;
		// One pixel is taken off the thickness to leave a gap between rings.
		return createRingSegment(weightedMax,weightedEdge-1.0f, start, extent);
	}

	private float morphRadius(float start, FlameGraphNavigation<F>.MorphAnimation anim) {
		if (isMorphing(anim)) {
			// At progress 0 the ring stays at start; at 1 it reaches ratioRange.
			return start - (start-ratioRange) * anim.getDisplayProgress();
		} else if ( isExpanding(anim) ) {
			// Rings grow outward from the center edge as progress goes from 0 to 1.
			return (start - innerRatio) * anim.getDisplayProgress() + innerRatio;
		} else {
			return start;
		}
	}

	private float morphAngle(float thickness, FlameGraphNavigation<F>.MorphAnimation anim) {
		if (isMorphing(anim)) {
			return thickness + (outerRatio -thickness)* anim.getDisplayProgress();
		} else if ( isExpanding(anim) ) {
			return thickness * anim.getDisplayProgress();
		} else {
			return thickness;
		}
	}

	private float morphScale(float scale, FlameGraphNavigation<F>.MorphAnimation anim) {
		// Start angle shrinks to 0 and extent grows to 1, so the morphing wedge becomes a full
		// ring.
		return isMorphing(anim) ? scale * (1- anim.getDisplayProgress()) : scale;
	}

	private float morphOffset(float offset, FlameGraphNavigation<F>.MorphAnimation anim) {
		return isMorphing(anim) ? offset + (1-offset) * anim.getDisplayProgress() : offset;
	}

	private float morphAlpha(float extent, FlameGraphNavigation<F>.MorphAnimation anim) {
		FlameGraphNavigation.AnimationState anim_state = anim.getState();
		if (anim_state == FlameGraphNavigation.AnimationState.MORPH) {
			float radius = morphRadius(extent, anim);
			if (radius < innerRatio) {
				// Fades rings as they move inside the center: fully opaque at innerRatio,
				// transparent one outerRatio further in.
				return 1 - (innerRatio-radius)/(outerRatio);
			}
		} else if (anim_state == FlameGraphNavigation.AnimationState.MORPH_WAIT) {
			return anim.getPulse();
		}
		return 1;
	}
	private boolean isMorphing(FlameGraphNavigation<F>.MorphAnimation anim) {
		return anim != null && anim.getState().isMorphing();
	}

	private boolean isExpanding(FlameGraphNavigation<F>.MorphAnimation anim) {
		return anim != null && anim.getState() == FlameGraphNavigation.AnimationState.EXPAND;
	}

	private Shape createRingSegment(float radius, float weight, float start, float extent) {
		// Both arcs drop about one pixel of angle at the inner radius, leaving a gap between
		// neighbouring wedges.
		Arc2D.Float ring = createArc(-radius-weight, 2*radius+2*weight, start * 360, extent * 360 - (float)Math.toDegrees(1f/radius));
		Arc2D.Float hole = createArc(-radius, 2*radius, start * 360, extent * 360 - (float)Math.toDegrees(1f/radius));
		Area arc = new Area(ring);
		arc.subtract(new Area(hole));
		return arc;
	}

	private Arc2D.Float createArc(float topCorner, float span, float start, float extent) {
		return new Arc2D.Float(topCorner, topCorner, span, span, start, extent, Arc2D.PIE);
	}

	private <R> R visitRings(Visitor<F, R> visitor) {
		List<FlameGraphEntry<F>> entries = model.getEntries();
		float ringStart = innerRatio;
		// Rings past MAX_LEVELS are never shown or hit.
		for (int ring = 0, n = Math.min(entries.size(), MAX_LEVELS); ring < n; ring++) {
			FlameGraphEntry<F> entry = model.getEntry(ring);
			// Empty levels are skipped and take no space, so later rings move inward while keeping
			// their own level's weight.
			if (entry.isEmpty())
				continue;
			float ringWeight = normalizedWeights[ring];
			R ret = visitor.visit(entry, ring, ringStart, ringWeight);
			if (ret != null) return ret;
			ringStart += ringWeight;
		}
		return null;
	}

	public boolean isInsideCenter(Point p) {
		if (p != null) {
			double center = getDiameter() * 0.5;
			float radius = (float)p.distance(center,center);
			float perc = radius / (float)computeRadius();
			return perc < innerRatio;
		}
		return false;
	}

	/**
	 * Repaints only the center area of the component.
	 */
	public void refresh() {
		Rectangle bounds = centerBounds(false);
		repaint(bounds);
	}

	/**
	 * Square inscribed in the center node, either relative to the center or in component coordinates.
	 */
	private Rectangle centerBounds(boolean relative) {
		// Side of the square inscribed in the center circle, less one pixel:
		// radius*innerRatio*sqrt(2).
		int diameter = (int)(2 * computeRadius() * innerRatio / Math.sqrt(2)) - 1;
		int center = relative ? 0 : (int)(getDiameter() * 0.5);
		return new Rectangle(center-diameter/2, center-diameter/2, diameter, diameter);
	}

	public Map<F,Cell> getShapeCache() {
		return shapeCache;
	}

	public void setShapeCache(Map<F,Cell> shapeCache) {
		// Null resets to an empty cache so lookups never fail.
		this.shapeCache = shapeCache == null ? new HashMap<>() : shapeCache;
	}

	public static class Cell {

		public final Shape shape;
		public final Rectangle bounds;
		public Cell(Shape shape, Rectangle bounds) {
			this.shape = shape;
			this.bounds = bounds;
		}

	}

	@FunctionalInterface
	private interface Visitor<F extends FlameGraphNode,R> {
		R visit(FlameGraphEntry<F> ring, int level, float ringStart, float ringWeight);
	}

}
