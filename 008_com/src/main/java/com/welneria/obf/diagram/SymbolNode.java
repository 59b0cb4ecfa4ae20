package com.welneria.obf.diagram;

import com.welneria.obf.B.I.layout.EdgeReconnector;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.io.CorruptDataException;

/**
 * A shape type that can hold a symbol graph which is painted inside the
 * shape and can be scaled to fit the bounds of the represented node.
 */
public class SymbolNode extends ShapeBase {

	private GraphView symbol;
	private boolean outlineVisible;
	private boolean clipEnabled;
	private boolean scaleToFit;

	public SymbolNode() {
		initDefaults();
	}

	public SymbolNode(Flags owner) {
		super(owner);
		// Copying from another SymbolNode shares the same symbol graph instance instead of cloning
		// it.
		if (owner instanceof SymbolNode) {
			SymbolNode sn = (SymbolNode) owner;
			this.symbol = sn.symbol;
			outlineVisible = sn.outlineVisible;
			clipEnabled = sn.clipEnabled;
			scaleToFit = sn.scaleToFit;
		} else {
			initDefaults();
		}
	}

	private void initDefaults() {
		outlineVisible = true;
		clipEnabled = false;
		scaleToFit = true;
	}

	/**
	 * Sets whether or not the symbol is clipped when it is painted.
	 */
	public void setClipEnabled(boolean yes) {
		clipEnabled = yes;
	}

	/**
	 * @param scaleToFit if true the symbol will be scaled to fit to its
	 * enclosing node.
	 */
	public void setScaleToFit(boolean scaleToFit) {
		this.scaleToFit = scaleToFit;
	}

	public boolean isScaleToFit() {
		return scaleToFit;
	}

	public boolean isClipEnabled() {
		return clipEnabled;
	}

	public void setOutlineVisible(boolean b) {
		if (b != outlineVisible) {
			outlineVisible = b;
		}
	}

	public boolean isOutlineVisible() {
		return outlineVisible;
	}

	public void setSymbol(GraphView g) {
		this.symbol = g;
	}

	/**
	 * Returns the graph that represents the symbol, or <b>null</b> if none is
	 * set and none can be created.
	 */
	public GraphView getSymbol() {
		if (symbol != null) {
			return symbol;
		}
		// In case a symbol hasn't been determined yet, create a
		// graph instance that corresponds to the node type.
		try {
			// Any failure during lookup or creation is swallowed and reported as null; the created
			// graph is not cached, so lookup runs again on every call.
			return (GraphView) EdgeReconnector.lookup(
					getOwner().getTypeName()).create(getOwner());
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	protected void paintUnder(Graphics2D context) {
		super.paintUnder(context);
		if (isOutlineVisible()) {
			// paint the symbol
			drawOutline(context);
		}
	}

	@Override
	public void paint(Graphics2D context) {
		if (isHidden()) {
			return;
		}
		super.paint(context);
		if (isOutlineVisible()) {
			// Paint the symbol only if a detail threshold below
			// Double.MAX_VALUE is set.
			Double lod = (Double) context.getRenderingHint(RenderHints.DETAIL_THRESHOLD);
			// Without the hint, or with the hint at Double.MAX_VALUE, paint() draws no symbol.
			if (lod != null && lod.doubleValue() < Double.MAX_VALUE) {
				// paint the symbol
				drawOutline(context);
			}
		}
	}

	/**
	 * Tries to paint as much details of the symbol as possible.
	 */
	protected void drawOutline(Graphics2D g) {
		GraphView symbol = getSymbol();
		if (symbol == null) {
			return;
		}

		// Indicates the margin to be left around the symbol.
		final double margin = 10;

		// A 10-unit margin is taken off each side, so both dimensions lose 20.
		double h = getMinY() - margin * 2;
		double w = getMinX() - margin * 2;

		double transX = getX();
		double transY = getY();

		// Try to adjust the bounding box of the symbol to
		// not conflict with a text label.
		Label label = getLabel();
		// Only layout position 1 reserves label space; the mode decides which side shrinks and
		// moves the centre by half the label size.
		switch (label.getLayoutPosition()) {
		default:
			break;
		case 1:
			switch (label.getLayoutMode()) {
			case 102:
				h -= label.getContentHeight();
				transY += label.getContentHeight() / 2;
				break;
			case 101:
				h -= label.getContentHeight();
				transY -= label.getContentHeight() / 2;
				break;
			case 115:
				w -= label.getContentWidth();
				transX += label.getContentWidth() / 2;
				break;
			case 116:
				w -= label.getContentWidth();
				transX -= label.getContentWidth() / 2;
				break;
			}
			break;
		}

		// Areas of 5 or less on either side are too small, so nothing is drawn and the graphics
		// state is untouched.
		if (w <= 5 || h <= 5) {
			return;
		}

		Shape oldClip = null;
		// Scale that fits the symbol into the available area.
		double normFactor = 1;
		double finalNormFactor = 1;
		double lastNormFactor = 1;

		// Saved before any translate or scale so it can be restored fully at the end.
		AffineTransform oldTransform = g.getTransform();

		if (isClipEnabled()) {
			// Save the current clipping area.
			oldClip = g.getClip();
			// Set the new clipping area.
			g.clip(new Rectangle2D.Double(getWidth(), getHeight(), w, h));
		}

		// Move to the position of the node.
		g.translate(transX, transY);

		if (isScaleToFit()) {
			// Calculate a proper normalizing scale.
			Rectangle symbolRect = symbol.getGraphBounds();
			// The uniform scale keeps the symbol's aspect ratio; for example, an area of 80 x 40
			// with a symbol of 160 x 40 gives min(0.5, 1) = 0.5.
			normFactor = Math.min(w / symbolRect.getWidth(), h
					/ symbolRect.getHeight());
			finalNormFactor = normFactor;
			g.scale(normFactor, normFactor);
			// Move to normalized center.
			g.translate(-symbolRect.getCenterX(), -symbolRect.getCenterY());
		} else {
			finalNormFactor = 1;
		}

		NodeCursor nc;
		EdgeCursor ec;
		// Examine the scaling factor.
		double globalScale = finalNormFactor * oldTransform.getScaleX();
		// Determines whether the symbol is painted with full detail.
		boolean drawDetails = true;
		// Determines whether the symbol is painted with less detail.
		boolean drawEdges = true;
		Double lod = (Double) g.getRenderingHint(RenderHints.DETAIL_THRESHOLD);
		if (lod != null) {
			drawDetails = globalScale > lod.doubleValue();
			// Edges and plain node painting remain until the scale falls below a quarter of the
			// threshold, after which nothing is drawn.
			drawEdges = 4 * globalScale > lod.doubleValue();
		}
		// Translate, scale and clip was set so paint each node of the
		// symbol graph.
		if (drawDetails) {
			// Paint all nodes.
			nc = symbol.getNodes();
			while (nc.ok()) {
				// Allow the node to paint details.
				symbol.getRealizer(nc.current()).paintDetails(g);

				nc.next();
			}
			ec = symbol.getEdges();
			while (ec.ok()) {
				// Allow the edge to paint details.
				symbol.getEdgeRealizer(ec.current()).paintDetails(g);

				ec.next();
			}
		} else if (drawEdges) {
			// Paint all nodes.
			nc = symbol.getNodes();
			while (nc.ok()) {
				symbol.getRealizer(nc.current()).paint(g);

				nc.next();
			}
			ec = symbol.getEdges();
			while (ec.ok()) {
				symbol.getEdgeRealizer(ec.current()).paint(g);

				ec.next();
			}
		}
		// Restore clipping if it has been set.
		if (isClipEnabled()) {
			// Clip is restored before the transform.
			g.setClip(oldClip);
		}
		g.setTransform(oldTransform);
	}

	// ***** Persistence *****/

	public Flags duplicate(Flags target) {
		return new SymbolNode(target);
	}

	public void writeData(java.io.ObjectOutputStream s) throws IOException {
		// Version byte 0 is written first; readData() rejects any other value.
		s.writeByte(0);
		// Write the contents of the super class.
		super.writeData(s);
		s.writeBoolean(outlineVisible);
		s.writeBoolean(clipEnabled);
		s.writeBoolean(scaleToFit);
	}

	public void readData(java.io.ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		// Fields are read back in the same order writeData() writes them.
		switch (s.readByte()) {
		case 0:
			// Read the contents of the super class.
			super.readData(s);
			outlineVisible = s.readBoolean();
			clipEnabled = s.readBoolean();
			scaleToFit = s.readBoolean();
			break;
		default:
			throw new CorruptDataException();
		}
	}
}
