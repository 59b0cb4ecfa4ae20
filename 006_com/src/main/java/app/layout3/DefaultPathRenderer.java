package app.layout3;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

import app.linked.ListCell;

/**
 * Paints an edge in passes on a private copy of the graphics context. Each pass is a protected
 * hook, so a subclass can replace one step without redoing the others.
 */
public class DefaultPathRenderer implements ee {

	/**
	 * Returns the path as it should be painted.
	 * <p>
	 * This implementation only reverses the path if the associated edge is
	 * actually reversed.
	 * </p>
	 */
	protected GeneralPath transformPath(EdgeRealizer edge, BendList bends,
			GeneralPath path, LineJumpPath jumps, boolean highlight) {
		// Only the edge decides the reversal. Bends, jumps and the highlight flag go unused here,
		// but they are passed so that overrides can use them.
		return edge.isReversed() ? ConnectorRouter.reversePath(path) : path;
	}

	/**
	 * Returns the Paint used to paint this edge in normal rendering mode.
	 * <p>
	 * This is the location where to plug your own paint implementation for
	 * edges.
	 * </p>
	 * 
	 * @return this edge's line paint
	 */
	protected Paint getPaint(EdgeRealizer edge, boolean highlight) {
		return edge.getLinePaint();
	}

	/**
	 * Returns the Paint used to paint this edge in highlight rendering mode or
	 * null if this edge should not be highlighted.
	 * <p>
	 * The highlight rendering mode paints a fat "ghost edge" before the "real
	 * edge" is painted.
	 * </p>
	 * 
	 * @see #getDefaultStroke(EdgeRealizer, boolean)
	 */
	protected Paint getDefaultPaint(EdgeRealizer edge, boolean highlight) {
		return EdgeRealizer.getDefaultLinePaint();
	}

	/**
	 * Returns the Stroke used to paint this edge in normal rendering mode.
	 * <p>
	 * This is the location where to plug your own stroke implementation for
	 * edges.
	 * </p>
	 * 
	 * @return this edge's line stroke
	 */
	protected Stroke getStroke(EdgeRealizer edge, boolean highlight) {
		return edge.getLineStroke();
	}

	/**
	 * Returns the Stroke to use in highlight rendering mode.
	 * 
	 * @see #getDefaultPaint(EdgeRealizer, boolean)
	 */
	protected Stroke getDefaultStroke(EdgeRealizer edge, boolean highlight) {
		return EdgeRealizer.getDefaultLineStroke();
	}

	/**
	 * Applies the drawing style that should be used when drawing curve
	 * highlight feedback.
	 * 
	 * Called from {@link #paintStroke}
	 * 
	 * @return true if highlight settings have been applied; false otherwise
	 */
	protected boolean applyHighlight(EdgeRealizer edge, Graphics2D gfx,
			boolean highlight) {
		boolean dbg = NodeRealizer.debugFlag;
		Paint p = getDefaultPaint(edge, highlight);
		// The ghost pass happens only when highlighting is requested and a default paint exists.
		// Returning false makes paintStroke skip the ghost curve.
		if (p != null && highlight) {
			// The edge's own stroke is fetched in highlight mode so that the ghost can be sized
			// relative to it.
			Stroke ps = getStroke(edge, true);
			Stroke s = getDefaultStroke(edge, highlight);
			// The width comparison applies only when both are BasicStroke. Any other stroke type
			// gets the default stroke as its ghost.
			if (ps instanceof BasicStroke && s instanceof BasicStroke) {
				// widen the ghost curve if the edge's own line is not thinner
				// than the default line
				if ((int) (((BasicStroke) ps).getLineWidth() - ((BasicStroke) s)
						.getLineWidth()) >= 0) {
					// The width difference is truncated to int, so a line up to one unit thinner
					// still counts as not thinner: 1.5 against 2.0 gives (int) -0.5 = 0. The ghost
					// is 4 units wider, e.g. 1.0 becomes 5.0, which leaves 2 units of halo on each
					// side of the normal line.
					gfx.setStroke(new BasicStroke(
							((BasicStroke) ps).getLineWidth() + 4.0F,
							BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
					if (!dbg) {
						gfx.setPaint(p);
						return true;
					}
				}
				// An edge line that is clearly thinner than the default gets the plain default
				// stroke for its ghost.
				gfx.setStroke(s);
				if (dbg) {
					gfx.setStroke(s);
				}
			} else {
				gfx.setStroke(s);
			}
			gfx.setPaint(p);
			return true;
		}
		return false;
	}

	/**
	 * Applies the drawing style that should be used when drawing the normal
	 * curve, taking into account whether this edge is currently highlighted.
	 * 
	 * @return true if normal settings have been applied; false otherwise
	 */
	protected boolean applyPaint(EdgeRealizer edge, Graphics2D gfx,
			boolean highlight) {
		// A null paint suppresses both the normal curve and its arrows.
		Paint p = getPaint(edge, highlight);
		if (p != null) {
			gfx.setStroke(getStroke(edge, highlight));
			gfx.setPaint(p);
			return true;
		}
		return false;
	}

	/**
	 * Applies some extra drawing style that that may be used for further
	 * customization, taking into account whether this edge is currently
	 * highlighted.
	 * <p>
	 * Subclasses that override this method have to return true from this method
	 * if the given Graphics2D has actually been modified and the path needs to
	 * be actually drawn. The default implementation does not apply any changes
	 * and returns <code>false</code>.
	 * </p>
	 * 
	 * @return true if extra settings have been applied; false otherwise
	 */
	protected boolean applyExtra(EdgeRealizer edge, Graphics2D gfx,
			boolean highlight) {
		return false;
	}

	/**
	 * Render the path in various "passes".
	 * <p>
	 * Let <code>gfx'</code> be a copy of <code>gfx</code> and let
	 * <code>path'</code> be the path obtained by calling
	 * {@link #transformPath(EdgeRealizer, BendList, GeneralPath, LineJumpPath, boolean)}.
	 * </p>
	 * <p>
	 * This method performs the following passes with <code>gfx'</code> and
	 * <code>path'</code>:
	 * </p>
	 * <ol>
	 * <li>
	 * {@link #paintStroke(EdgeRealizer, BendList, GeneralPath, Graphics2D, boolean)}
	 * (highlight and normal curve)</li>
	 * <li>
	 * {@link #paintExtra(EdgeRealizer, BendList, GeneralPath, Graphics2D, boolean)}</li>
	 * <li>
	 * Decoration pass (unless anti-aliasing is switched off for gfx'):
	 * {@link #paintDecorations(EdgeRealizer, Graphics2D, boolean)}</li>
	 * <li>
	 * {@link #paintLabel(EdgeRealizer, BendList, GeneralPath, Graphics2D, boolean)}</li>
	 * <li>
	 * {@link #paintOverlay(EdgeRealizer, BendList, GeneralPath, Graphics2D, boolean)}</li>
	 * </ol>
	 */
	public void paint(EdgeRealizer edge, BendList bends, GeneralPath path,
			Graphics2D gfx, boolean highlight) {
		// Line jumps are computed from the caller's context before copying, and they are only
		// handed to transformPath.
		LineJumpPath crossings = LineJumps.compute(edge, gfx);
		// All passes draw on a copy, so the stroke and paint set by the apply hooks stay out of
		// the caller's context. The finally block disposes of the copy even if a pass throws.
		Graphics2D gfxPath = (Graphics2D) gfx.create();
		try {
			GeneralPath path2 = transformPath(edge, bends, path, crossings,
					highlight);
			paintStroke(edge, bends, path2, gfxPath, highlight);
			paintExtra(edge, bends, path2, gfxPath, highlight);
			// Decorations are skipped only when anti-aliasing is explicitly off. An unset hint
			// counts as on.
			if (hasAntialiasing(gfxPath, false)) {
				paintDecorations(edge, gfxPath, highlight);
			}
			paintLabel(edge, bends, path2, gfxPath, highlight);
			// Overlay runs last, so selection feedback and front decorations lie above the curve
			// and the label.
			paintOverlay(edge, bends, path2, gfxPath, highlight);
		} finally {
			gfxPath.dispose();
		}
	}

	/**
	 * Paints curve highlight feedback and the actual curve.
	 */
	protected void paintStroke(EdgeRealizer edge, BendList bends,
			GeneralPath path, Graphics2D gfx, boolean highlight) {
		// paint "ghost curve" for highlighting, if wanted
		if (applyHighlight(edge, gfx, highlight)) {
			// The ghost is drawn before the normal line so that the normal curve covers its
			// centre.
			drawPath(edge, gfx, path, true);
		}
		// paint the "normal" line, if wanted
		if (applyPaint(edge, gfx, highlight)) {
			drawPath(edge, gfx, path, false);
			// Arrows are painted only when the normal curve was drawn.
			paintArrows(edge, bends, path, gfx);
		}
	}

	/**
	 * Paints any extra curve feedback that may not be described by highlighted
	 * ghost curve or actual curve.
	 */
	protected void paintExtra(EdgeRealizer edge, BendList bends,
			GeneralPath path, Graphics2D gfx, boolean highlight) {
		// paint extra curve feedback
		if (applyExtra(edge, gfx, highlight)) {
			// The caller's highlight flag is passed on here, whereas paintStroke passes fixed
			// values.
			drawPath(edge, gfx, path, highlight);
		}
	}

	/**
	 * Draws the given <code>path</code> (possibly transformed) with the
	 * provided <code>gfx</code>.
	 * 
	 * @param highlight
	 *            if a highlighted rendering mode is requested.
	 * @param path
	 *            the given path to be rendered.
	 * @see #getDefaultStroke(EdgeRealizer, boolean)
	 */
	protected void drawPath(EdgeRealizer edge, Graphics2D gfx,
			GeneralPath path, boolean highlight) {
		gfx.draw(path);
	}

	/**
	 * Paints decorations using the prepared <code>Graphics2D</code> by
	 * delegating to the edge.
	 */
	protected void paintDecorations(EdgeRealizer edge, Graphics2D gfx,
			boolean highlight) {
		edge.paintNodeLabel(gfx);
	}

	/**
	 * Paints labels, using the prepared <code>Graphics2D</code>, by
	 * delegating to the edge.
	 */
	protected void paintLabel(EdgeRealizer edge, BendList bends,
			GeneralPath path, Graphics2D gfx, boolean highlight) {
		edge.paintOverlay(gfx);
	}

	/**
	 * Paints selection feedback using the prepared <code>Graphics2D</code>.
	 */
	protected void paintSelection(EdgeRealizer edge, BendList bends,
			GeneralPath path, Graphics2D gfx) {
		edge.paintSelection(gfx);
	}

	/**
	 * Paints all decorations that should be visible at the "top" of the edge
	 * curve. In addition, calls
	 * {@link #paintSelection(EdgeRealizer, BendList, GeneralPath, Graphics2D)}
	 * if this edge is currently highlighted.
	 */
	protected void paintOverlay(EdgeRealizer edge, BendList bends,
			GeneralPath path, Graphics2D gfx, boolean highlight) {
		if (highlight) {
			paintSelection(edge, bends, path, gfx);
		}
		edge.paintFrontDecorations(gfx);
	}

	/**
	 * Paints decorations like arrowheads using the prepared Graphics2D.
	 * This method is called from
	 * {@link #paintStroke(EdgeRealizer, BendList, GeneralPath, Graphics2D, boolean)}
	 * after the normal curve has been drawn.
	 * 
	 * @see #paintStroke(EdgeRealizer, BendList, GeneralPath, Graphics2D, boolean)
	 */
	protected void paintArrows(EdgeRealizer edge, BendList bends,
			GeneralPath path, Graphics2D gfx) {
		edge.paintNodeBackground(gfx);
	}

	/**
	 * This is a very simple path rendering method.
	 * <p>
	 * If the graphics context asks for segmented rendering, this
	 * implementation draws the line segments between the source, the bends
	 * and the target; otherwise it draws <code>path</code>.
	 * </p>
	 */
	public void paintSegments(EdgeRealizer edge, BendList bends,
			GeneralPath path, Graphics2D gfx, boolean highlight) {
		// Only the paint is set here. The stroke is whatever gfx already holds. A null paint means
		// nothing is drawn, and highlight mode uses the default paint, not the edge's own.
		boolean dbg = NodeRealizer.debugFlag;
		if (highlight) {
			Paint dp = getDefaultPaint(edge, highlight);
			if (dp == null) {
				return;
			}
			gfx.setPaint(dp);
			if (dbg) {
				return;
			}
		} else {
			Paint p = getPaint(edge, false);
			if (p == null) {
				return;
			}
			gfx.setPaint(p);
			if (dbg) {
				return;
			}
		}
		// Without the segmented hint, the prepared path is drawn as it is.
		if (!RenderHints.isSegmented(gfx)) {
			gfx.draw(path);
			return;
		}
		// Segments run from the source port through each bend in list order to the target port.
		// With no bends this is one line. Coordinates are truncated, so 10.9 draws at 10.
		NodeRealizer node = edge.getSourceNode();
		double oldX = edge.getSourceLocator().getX(node);
		double oldY = edge.getSourceLocator().getY(node);
		ListCell lc = bends.getHead();
		while (lc != null) {
			Bend bend = (Bend) lc.getValue();
			double newX = bend.getX();
			double newY = bend.getY();
			gfx.drawLine((int) oldX, (int) oldY, (int) newX, (int) newY);
			oldX = newX;
			oldY = newY;
			lc = lc.getNext();
			if (dbg) {
				return;
			}
			if (dbg) {
				break;
			}
		}
		node = edge.getTargetNode();
		gfx.drawLine((int) oldX, (int) oldY, (int) edge.getTargetLocator().getX(
				node), (int) edge.getTargetLocator().getY(node));
		return;
	}

	/**
	 * Checks to see if anti aliasing is on for the given graphics context.
	 * 
	 * @param gfx
	 *            the graphics context
	 * @param trueIfContains
	 *            if true then method returns true if the hint is equal to
	 *            "HINT_ON". If false then method returns true if the hint is
	 *            not equal to "HINT_OFF".
	 */
	static boolean hasAntialiasing(Graphics2D gfx, boolean trueIfContains) {
		// A hint that is not set equals neither ON nor OFF. It yields false when trueIfContains is
		// set and true otherwise.
		Object aahint = gfx.getRenderingHint(RenderHints.HINT_KEY);
		if (trueIfContains) {
			return RenderHints.HINT_ON.equals(aahint);
		} else {
			return !RenderHints.HINT_OFF.equals(aahint);
		}
	}
}
