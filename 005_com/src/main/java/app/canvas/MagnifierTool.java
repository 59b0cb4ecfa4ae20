/*
 * Shows a circular lens that follows the mouse over the main DrawingView and paints a magnified
 * copy of the drawing inside it. Mouse moves and drags go through showLensAt, which on first use
 * builds a second DrawingView mirroring the main view, wraps it in a MagnifierLens overlay shape
 * and then repaints only the area swept by the lens. While active, the tool takes over the
 * canvas's wheel listeners so the wheel changes lens zoom, or radius with Ctrl held. Deactivation
 * removes the lens, detaches the second view and puts the saved wheel listeners back.
 */
package app.canvas;

import diagram.geom.Point2;
import diagram.util.Chain;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collection;

import javax.swing.JComponent;

public class MagnifierTool extends InteractionTool {

	private MagnifierLens lens;
	/**
	 * Lens magnification relative to the main view; adjustZoom never returns less than 1, so wheel
	 * changes keep it at 1 or above.
	 */
	private double zoom = 2.0d;
	/**
	 * Lens radius in screen pixels; getFrame divides it by the view zoom to get world units.
	 */
	private int radius = 100;
	/**
	 * Read both on activation and on deactivation, so changing it through setPending while the
	 * tool is active leaves the two steps out of step.
	 */
	private boolean replacingWheel = true;

	/**
	 * Background renderer for the lens view: for the length of each paint it takes on the main
	 * view's snapshot settings, then drops them again.
	 */
	private static final class SnapshotPainter extends SnapshotBase {

		private final DrawingView magnifier;

		SnapshotPainter(DrawingView snapshot, DrawingView magnifier) {
			super(snapshot);
			this.magnifier = magnifier;
		}

		@Override
		public void paint(Graphics2D g, int x, int y, int width, int height) {
			// Copies from the main view's background renderer, which is passed in as magnifier;
			// the finally block resets the style even if painting throws.
			applyState(magnifier);
			try {
				super.paint(g, x, y, width, height);
			} finally {
				resetStyle();
			}
		}

		@Override
		protected void paintBeforeImage(Graphics2D g) {
			// intentionally empty
		}

		@Override
		protected void paintAfterImage(Graphics2D g) {
			// intentionally empty
		}

		/**
		 * Centers the image in the main view: for a 400x300 view and a 200x100 image it is drawn
		 * at (100, 100).
		 */
		void paintMagnifiedImage(Graphics2D g) {
			paintBeforeImage(g);
			Image image = getImage();
			int imageW = image.getWidth(null);
			int imageH = image.getHeight(null);
			int magnifierW = magnifier.getWidth();
			int magnifierH = magnifier.getHeight();
			g.drawImage(image, (magnifierW - imageW) / 2, (magnifierH - imageH) / 2, null);
		}

		private void applyState(DrawingView snapshot) {
			Drawable drawable = snapshot.getBackgroundRenderer();
			if (drawable instanceof SnapshotBase) {
				copyStyle(((SnapshotBase) drawable));
			}	
		}
		
		private void copyStyle(SnapshotBase source) {
			setBackgroundColor(source.getBackgroundColor());
			setImage(source.getImage());
			Point position = source.getImagePosition();
			setImagePosition(position.getX(), position.getY());
			setImageMode(source.getImageMode());
		}
		
		/**
		 * Returns to a white background with no image at the origin, so no earlier snapshot's
		 * state stays between paints.
		 */
		private void resetStyle() {
			setBackgroundColor(Color.WHITE);
			setImage((Image) null);
			setImagePosition(0d, 0d);
			setImageMode((byte) 4);
		}
		
	}

	/**
	 * Installed on the canvas only while the tool is active and replacingWheel is true.
	 */
	class WheelForwarder implements MouseWheelListener {
		@Override
		public void mouseWheelMoved(MouseWheelEvent event) {
			handleWheel(event);
		}
	}

	/**
	 * Listeners taken off the canvas on activation; deactivation adds them back in the same order.
	 */
	private MouseWheelListener[] savedWheelListeners;
	private MouseWheelListener wheelForwarder;

	/**
	 * The secondary view built by isPending; it is attached to the overlay only while the lens
	 * paints its content.
	 */
	private DrawingView lensInteraction;

	public MagnifierTool() {
		setName("NAVIGATION_MAGNIFIER");
	}

	@Override
	public void doMove(double x, double y) {
		showLensAt(x, y);
	}

	@Override
	public void doLeftDrag(double x, double y) {
		showLensAt(x, y);
	}

	@Override
	public void doRightDrag(double x, double y) {
		showLensAt(x, y);
	}

	/**
	 * Drops the lens when the pointer leaves; the next move or drag builds a new one through
	 * showLensAt.
	 */
	@Override
	public void mouseExited(MouseEvent event) {
		super.mouseExited(event);
		if (lens != null) {
			view.removeShape(lens);
			lens = null;
			view.updateView();
		}
	}

	@Override
	protected DrawingView isPending() {
		// Builds the lens view by copying model, renderer, paint order, antialiasing, world
		// rectangle and selection model from the main view, so the lens shows the same content and
		// selection.
		DrawingView contents = new DrawingView(getOverlay());
		contents.setModel(view.getModel());
		contents.setRenderer(view.getRenderer());
		contents.setPaintOrder(view.getPaintOrder());
		contents.setAntialiasing(view.getAntialiasing());
		contents.setWorldRect(view.getWorldRect());
		contents.setSelectionModel(view.getSelectionModel());
		contents.setDetailThreshold(0.0d);
		contents.setScrollBarPolicy(21, 31);
		contents.setBackgroundRenderer(new SnapshotPainter(contents, view));
		return contents;
	}

	@Override
	public void setActive(boolean active) {
		if (active) {
			JComponent c = view.getCanvasComponent();
			if (replacingWheel) {
				// Saved before removal because deactivation re-adds exactly these.
				savedWheelListeners = c.getMouseWheelListeners();
				for (int i = 0; i < savedWheelListeners.length; i++) {
					c.removeMouseWheelListener(savedWheelListeners[i]);
				}
				wheelForwarder = new WheelForwarder();
				c.addMouseWheelListener(wheelForwarder);
			}
			setEditing(true);
		} else {
			setEditing(false);
			view.removeShape(lens);
			lens = null;
			getOverlay().detach(lensInteraction);
			lensInteraction = null;
			JComponent c = view.getCanvasComponent();
			if (replacingWheel) {
				if (wheelForwarder != null) {
					c.removeMouseWheelListener(wheelForwarder);
					wheelForwarder = null;
				}
				for (int i = 0; i < savedWheelListeners.length; i++) {
					c.addMouseWheelListener(savedWheelListeners[i]);
				}
			}
			view.updateView();
		}
	}

	/**
	 * The repaint region is the union of the old and new frames, padded by 5 screen pixels. With
	 * radius 100 at view zoom 1, moving from (0,0) to (10,0) gives (-100,-100,200,200) plus
	 * (-90,-100,200,200), so (-100,-100,210,200), padded to (-105,-105,220,210).
	 */
	private void showLensAt(double x, double y) {
		if (!isEditing()) {
			setEditing(true);
		}
		// The lens and its view are created lazily, so nothing is added to the view until the
		// pointer first moves.
		if (lens == null) {
			lensInteraction = isPending();
			lens = new MagnifierLens(lensInteraction);
			lens.setZoom(zoom);
			lens.setRadius(radius);
			view.addShape(lens);
			lens.setCenter(new Point2(x, y));
		}
		Rectangle2D oldFrame = lens.getFrame();
		lens.setCenter(new Point2(x, y));
		oldFrame.add(lens.getFrame());
		// Five screen pixels expressed in world units, so the padding stays the same on screen at
		// any view zoom.
		double handleSize = 5 / view.getZoom();
		oldFrame.setFrame(oldFrame.getX() - handleSize, oldFrame.getY() - handleSize,
				oldFrame.getWidth() + 2 * handleSize, oldFrame.getHeight() + 2 * handleSize);
		view.repaintRegion(oldFrame);
	}

	public void setZoom(double newZoom) {
		// Repaints only on a real change and only if a lens exists; otherwise the value is simply
		// stored for the next lens.
		if (zoom != newZoom) {
			zoom = newZoom;
			if (lens != null) {
				lens.setZoom(zoom);
				view.updateView();
			}
		}
	}

	public double getZoom() {
		return zoom;
	}

	public void setRadius(int newRadius) {
		if (newRadius != radius) {
			radius = newRadius;
			if (lens != null) {
				lens.setRadius(radius);
				view.updateView();
			}
		}
	}

	public int getRadius() {
		return radius;
	}

	/**
	 * Block scrolls use the wheel rotation and unit scrolls use units to scroll; any other scroll
	 * type leaves rotation at 0 and is ignored.
	 */
	public void handleWheel(MouseWheelEvent event) {
		int rotation = 0;
		if (event.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
			rotation = event.getWheelRotation();
		} else if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
			rotation = event.getUnitsToScroll();
		}
		if (rotation != 0) {
			// Without Ctrl the wheel changes zoom; with Ctrl held it changes the radius.
			if ((event.getModifiers() & InputEvent.CTRL_MASK) == 0) {
				setZoom(adjustZoom(zoom, rotation));
			} else {
				setRadius(isNearPress(radius, rotation));
			}
		}
	}

	/**
	 * Moves the radius 10 pixels per wheel unit with a floor of 10: 100 with delta 3 gives 130,
	 * and delta -20 gives max(10, -100) = 10.
	 */
	protected int isNearPress(int current, int delta) {
		int step = 10;
		if (delta == 0) {
			return current;
		} else {
			return Math.max(step, current + (delta * step));
		}
	}

	/**
	 * Only the sign of steps matters: positive divides by 1.25, negative multiplies by 1.25, with
	 * a floor of 1. For example 2.0 becomes 1.6, and 1.1 becomes max(1, 0.88) = 1.
	 */
	protected double adjustZoom(double value, int steps) {
		if (steps == 0) {
			return value;
		} else {
			return Math.max(1d, (steps > 0) ? (value / 1.25d) : (value * 1.25d));
		}
	}

	public boolean isReplacingWheel() {
		return replacingWheel;
	}

	public void setPending(boolean replacing) {
		this.replacingWheel = replacing;
	}

	/**
	 * Overlay shape that paints the lens view's content inside a circle at center, then draws the
	 * circle's outline.
	 */
	class MagnifierLens implements OverlayShape {

		/**
		 * ARGB value with a zero alpha, so pixels set to it are transparent in the buffer.
		 */
		private static final int WHITE = 0x00ffffff;

		/**
		 * Lens center in world coordinates.
		 */
		private Point2 center = Point2.ORIGIN;
		private int radius;
		private double zoom;

		/**
		 * paint alternates on this flag: a call with it true only re-adds and removes the lens in
		 * the view and clears it, and the next call draws and sets it again.
		 */
		private boolean phase = true;

		private DrawingView tool;

		private BufferedImage bufferedImage;

		/**
		 * Stack of the main view's other overlay shapes, lent to the lens view during a paint so
		 * they also appear magnified.
		 */
		Chain borrowedShapes = new Chain();

		MagnifierLens(DrawingView tool) {
			zoom = 2.0d;
			radius = 100;
			this.tool = tool;
		}

		@Override
		public void paint(Graphics2D g) {
			if (phase) {
				view.addShape(this);
				view.removeShape(this);
				phase = false;
			} else {
				phase = true;
				g = (Graphics2D) g.create();
				Rectangle2D lensFrame = getFrame();
				Ellipse2D lensOutline = new Ellipse2D.Double();
				lensOutline.setFrame(lensFrame);
				double zoomFactor = view.getZoom();
				double adjustment = 1 / zoomFactor;
				// At zoom 1 only the outline is drawn.
				if (zoom != 1.0d) {
					Shape clip = g.getClip();
					AffineTransform at = g.getTransform();
					// Double buffering is used unless the view has this client property set.
					if (view.getClientProperty("MagnifierViewMode.noDoubleBuffering") == null) {
						g.translate(lensFrame.getX(), lensFrame.getY());
						// Buffer side equals the lens diameter in screen pixels; the buffer is
						// reused and only replaced when it is too small.
						int size = 2 * radius;
						if (bufferedImage == null || bufferedImage.getWidth() < size || bufferedImage.getHeight() < size) {
							bufferedImage = createBuffer(g, size, size);
						}
						Graphics2D gbuf = bufferedImage.createGraphics();
						gbuf.addRenderingHints(g.getRenderingHints());
						gbuf.setClip(0, 0, size, size);
						detachOthers();
						Overlay overlay = getOverlay();
						tool.attachTo(overlay);
						tool.setSize(size, size);
						// Renders at the view zoom times the lens zoom, so view zoom 0.5 with lens
						// zoom 2 paints the lens content at scale 1.0.
						tool.setZoom(zoom * zoomFactor);
						tool.setCenter(center.x, center.y);
						tool.paintContent(gbuf);
						// Detaching the view and returning the borrowed shapes right after
						// painting leaves the overlay and the lens view as they were.
						overlay.detach(tool);
						restoreOthers();
						gbuf.dispose();
						// Squared radius, compared with each pixel's squared distance from the
						// buffer center (radius, radius), so no square root is needed.
						int r2 = radius * radius;
						// clear everything outside the lens circle, skipping over its interior
						for (int x = 0; x < size; x++) {
							for (int y = 0; y < size; y++) {
								int dx = x - radius;
								int dy = y - radius;
								int d2 = dx * dx + dy * dy;
								if (d2 > r2) {
									bufferedImage.setRGB(x, y, WHITE);
								} else {
									y = Math.max(y, size - y);
								}

							}
						}
						// The frame is 2 * radius / viewZoom world units wide, so scaling by 1 /
						// viewZoom makes the size-pixel buffer cover exactly the lens frame.
						g.scale(adjustment, adjustment);
						g.drawImage(bufferedImage, 0, 0, size, size, 0, 0, size, size, null);
					} else {
						// Without a buffer, clipping to the circle keeps the content inside the
						// lens.
						g.clip(lensOutline);
						g.translate(lensFrame.getX(), lensFrame.getY());
						drawMagnifiedContent(g);
					}
					// The saved transform and clip are restored so the outline below is drawn in
					// world coordinates.
					g.setTransform(at);
					g.setClip(clip);
				}
				g.setColor(Color.black);
				// Width of 1.5 divided by the view zoom, so the outline stays about 1.5 pixels
				// wide on screen at any zoom.
				g.setStroke(new BasicStroke((float) (1.5d * adjustment)));
				g.draw(lensOutline);
				g.dispose();
			}
		}

		/**
		 * Both branches give an image with alpha, which the transparent pixels outside the circle
		 * need.
		 */
		private BufferedImage createBuffer(Graphics2D g, int width, int height) {
			GraphicsConfiguration gc = g.getDeviceConfiguration();
			if (gc != null) {
				return gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
			} else {
				return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			}
		}

		private void drawMagnifiedContent(Graphics2D g) {
			detachOthers();
			Overlay overlay = getOverlay();
			tool.attachTo(overlay);
			double offset = 20 / view.getZoom();
			tool.setSize((int) (2 * radius / view.getZoom()), (int) (2 * radius / view.getZoom()));
			tool.setZoom(zoom);
			tool.setCenter(center.x, center.y);
			tool.setSize((int) (2 * radius / view.getZoom()), (int) (2 * radius / view.getZoom() + offset));
			tool.paintContent(g);
			overlay.detach(tool);
			restoreOthers();
		}

		/**
		 * Pushes every overlay shape except the lens onto borrowedShapes and adds it to the lens
		 * view, so restoreOthers can undo exactly these additions.
		 */
		public void detachOthers() {
			for (OverlayShape either : (Collection<OverlayShape>) view.getShapes()) {
				if (either != lens) {
					borrowedShapes.push(either);
					tool.addShape(either);
				}
			}
		}

		/**
		 * Pops until the stack is empty, removing each borrowed shape from the lens view once.
		 */
		public void restoreOthers() {
			while (!borrowedShapes.isEmpty()) {
				tool.removeShape((OverlayShape) borrowedShapes.pop());
			}
		}

		/**
		 * Square around center with side 2 * radius / viewZoom: radius 100 at zoom 2 around
		 * (50,50) gives (0,0,100,100).
		 */
		public Rectangle2D getFrame() {
			Rectangle2D.Double result = new Rectangle2D.Double();
			double zoomedRadius = radius / view.getZoom();
			result.setFrame(center.x - zoomedRadius, center.y - zoomedRadius, 2 * zoomedRadius, 2 * zoomedRadius);
			return result;
		}

		public void setCenter(Point2 center) {
			this.center = center;
		}

		public Point2 getCenter() {
			return center;
		}

		public int getRadius() {
			return radius;
		}

		public void setRadius(int radius) {
			this.radius = radius;
		}

		public double getZoom() {
			return zoom;
		}

		public void setZoom(double zoom) {
			this.zoom = zoom;
		}

		@Override
		public Rectangle getBounds() {
			Rectangle result = new Rectangle();
			result.setFrame(getFrame());
			return result;
		}

	}
	
}
