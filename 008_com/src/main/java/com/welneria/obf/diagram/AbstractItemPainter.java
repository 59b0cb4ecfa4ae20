/*
 * Paints a diagram item's rectangle with its fill, outline and highlight, and places its content
 * inside the item's transformed label box. Fill paint, outline paint and stroke come from a chain
 * of protected hooks that subclasses can override. paintRect puts back the color, paint and stroke
 * it changed. decorate wraps another renderer so that, for labels whose up vector has a positive
 * y, its boxes are mirrored and its content is painted upright.
 */
package com.welneria.obf.diagram;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public abstract class AbstractItemPainter implements ItemContext.Renderer {
	final BasicStroke thinStroke = createStroke(1);
	final BasicStroke thickStroke = createStroke(3);

	boolean funky;

	public boolean isFunky(){
		return funky;
	}

	public void setFunky(boolean funky){
		this.funky = funky;
	}

	/**
	 * Disabled items are skipped. In the unrotated case the anchor acts as the lower left corner,
	 * so content starts at anchorY minus the height. Any other up vector paints through a rotated
	 * copy of the graphics, which is disposed afterwards so the caller's transform stays
	 * unchanged.
	 */
	public void paintTransformed(ItemContext ctx, Graphics2D g) {
		if (!ctx.enabled)
			return;

		com.welneria.obf.diagram.geom.Label box = ctx.getTransformedBounds();

		// an up vector of (0, -1) needs no transform
		if (box.getUpY() == -1) {
			double h = box.getHeight();
			ctx.paintContent(g, box.getAnchorX(), box.getAnchorY() - h,
					box.getWidth(), h);
		} else {
			Graphics2D wg = (Graphics2D) g.create();
			double w = box.getWidth();
			double h = box.getHeight();
			double upX = box.getUpX();

			if (isFunky()
					&& (box.getUpY() > 0))
			{
				// With funky set and an up vector of positive y, the content stays upright: for up
				// (0, 1) the matrix is the identity shifted by (anchorX - w, anchorY), not a half
				// turn.
				AffineTransform tx = new AffineTransform(
						box.getUpY(), -upX, upX, box.getUpY(),
						box.getAnchorX() - box.getUpY() * w,
						box.getAnchorY() + upX * w);

				wg.transform(tx);
				ctx.paintContent(wg, 0, 0, w, h);
				wg.dispose();
			} else {
				// Turns the local axes so the content's up direction follows the box: for up (1,
				// 0), local (x, y) maps to (anchorX + h - y, anchorY + x).
				AffineTransform tx = new AffineTransform(
						-box.getUpY(), upX,
						-upX, -box.getUpY(),
						box.getAnchorX() + upX * h,
						box.getAnchorY() + box.getUpY() * h);

				wg.transform(tx);
				ctx.paintContent(wg, 0, 0, w, h);
				wg.dispose();
			}
		}
	}

	/**
	 * Fills first, then outlines, then draws the highlight on top, and skips each step whose hook
	 * yields no paint. The rectangle from Scratch is set again before each draw because it is
	 * reused rather than allocated.
	 */
	public void paintRect(ItemContext ctx, Graphics2D gctx,
						  double ulx, double uly, double width, double height) {
		Color oldCol = gctx.getColor();
		Paint oldPaint = gctx.getPaint();
		Stroke oldStroke = gctx.getStroke();

		if (applyFill(ctx, gctx)) {
			Rectangle2D.Double r = Scratch.getInstance().rect2;
			r.setFrame(ulx, uly, width, height);
			gctx.fill(r);
		}

		if (applyStroke(ctx, gctx)) {
			Rectangle2D.Double r = Scratch.getInstance().rect2;
			r.setFrame(ulx, uly, width, height);
			gctx.draw(r);
		}

		paintHighlight(ctx, gctx, ulx, uly, width, height);

		gctx.setStroke(oldStroke);
		gctx.setPaint(oldPaint);
		gctx.setColor(oldCol);
	}

	/**
	 * Draws a frame 2 units outside the rectangle, so (10, 10, 30, 20) becomes (8, 8, 34, 24). A
	 * thin white line over a thick black one keeps it visible on light and dark backgrounds. Color
	 * and stroke are left changed; paintRect restores them.
	 */
	protected void paintHighlight(ItemContext ctx, Graphics2D gctx, double ulx,
					   double uly, double width, double height) {
		if (isHighlighted(ctx, gctx)) {
			Rectangle2D.Double r = Scratch.getInstance().rect2;
			r.setFrame(ulx - 2, uly - 2, width + 4, height + 4);

			gctx.setColor(Color.BLACK);
			gctx.setStroke(thickStroke);
			gctx.draw(r);
			gctx.setStroke(thinStroke);
			gctx.setColor(Color.WHITE);
			gctx.draw(r);
		}
	}

	/**
	 * Default chain: choosePaint, then fillColor, then the context background. A null result means
	 * no fill. The fill and outline hooks both receive the highlight state.
	 */
	protected boolean applyFill(ItemContext ctx, Graphics2D gctx) {
		Paint p = choosePaint(ctx, isHighlighted(ctx, gctx));
		if (p != null) {
			gctx.setPaint(p);
			return true;
		}
		return false;
	}

	protected Paint choosePaint(ItemContext ctx, boolean highlighted) {
		return fillColor(ctx, highlighted);
	}

	protected Color fillColor(ItemContext ctx, boolean highlight) {
		return ctx.background;
	}

	/**
	 * The stroke is set only when an outline paint exists, so a null border color leaves the
	 * stroke untouched.
	 */
	protected boolean applyStroke(ItemContext ctx, Graphics2D gctx) {
		boolean highlighted = isHighlighted(ctx, gctx);
		Paint p = outlinePaint(ctx, highlighted);
		if (p != null) {
			Stroke s = strokeFor(ctx, highlighted);
			gctx.setStroke(s);
			gctx.setPaint(p);
			return true;
		}
		return false;
	}

	protected Stroke strokeFor(ItemContext ctx, boolean hl) {
		return thinStroke;
	}

	protected Paint outlinePaint(ItemContext ctx, boolean hl) {
		return outlineColor(ctx, hl);
	}

	protected Color outlineColor(ItemContext ctx, boolean highlighted) {
		return ctx.borderColor;
	}

	/**
	 * When the current up vector has a positive y, mirrors the anchor within the current bounds
	 * and reverses the up vector. With current bounds of 50 by 10, an anchor of (5, -2) becomes
	 * (45, -8).
	 */
	com.welneria.obf.diagram.geom.Label adjustBox(ItemContext ctx, com.welneria.obf.diagram.geom.Label box) {
		com.welneria.obf.diagram.geom.Label cur = ctx.getTransformedBounds();

		if (cur.getUpY() > 0) {
			box = new com.welneria.obf.diagram.geom.Label(
					cur.getWidth() - box.getAnchorX(),
					-cur.getHeight() - box.getAnchorY(),
					box.getWidth(), box.getHeight(),
					-box.getUpX(), -box.getUpY());
		}

		return box;
	}

	/**
	 * Square caps, and mitered joins with a miter limit of 1.6.
	 */
	private static BasicStroke createStroke(int width) {
		return new BasicStroke(width,
				BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.6f);
	}

	private static boolean isHighlighted(ItemContext ctx, Graphics2D g) {
		return ItemContext.shouldHighlight(ctx, g);
	}

	/**
	 * Forwards box queries, rectangle painting and foreground painting to the given renderer,
	 * passing each box through adjustBox. It sets funky so paintTransformed keeps content with a
	 * positive-y up vector upright.
	 */
	public static ItemContext.Renderer decorate(final ItemContext.Renderer painter) {
		AbstractItemPainter p = new AbstractItemPainter() {

			public com.welneria.obf.diagram.geom.Label getContentBox(ItemContext ctx) {
				return adjustBox(ctx, painter.getContentBox(ctx));
			}

			public com.welneria.obf.diagram.geom.Label getDecorationBox(ItemContext ctx) {
				return adjustBox(ctx, painter.getDecorationBox(ctx));
			}

			public void paintRect(ItemContext ctx, Graphics2D gctx, double ulx, double uly, double width, double height) {
				painter.paintRect(ctx, gctx, ulx, uly, width, height);
			}

			public void paintForeground(ItemContext ctx, Graphics2D g, double leftX, double rightX, double upperY, double lowerY) {
				painter.paintForeground(ctx, g, leftX, rightX, upperY, lowerY);
			}
		};
		p.setFunky(true);
		return p;
	}
}
