/*
 * Shows a second, simplified view of another Graph2DView's model. The main view's visible area is
 * marked by an overlay and the rest is dimmed by fog. Property changes from the main view move the
 * overlay and repaint only the area it covered. A full refresh makes OverviewCanvas rebuild its
 * cached images through the needsRepaint flag. Clicks, drags on the overlay, drags on its corner
 * handle, keys and the wheel scroll or zoom the main view, either directly or through
 * AnimatedScroller. Client properties named Overview.* switch most of this behavior.
 */
package com.welneria.obf.diagram;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Timer;

public class OverviewPanel extends Graph2DView implements PropertyChangeListener {
	Graph2DView view;
	ViewportOverlay overlay;
	/**
	 * Set by refresh so OverviewCanvas renders its cached images again; the canvas clears it once
	 * it has started doing so.
	 */
	boolean needsRepaint;
	/**
	 * The main view's visible rectangle at the previous zoom or scroll event. It is null until the
	 * first such event, which does a full refresh instead.
	 */
	private Rectangle2D lastViewRect;

	private final AnimatedScroller scroller = new AnimatedScroller();
	/**
	 * Selects ARGB buffers and turns off the blurred style. It stays false when the system
	 * property cannot be read.
	 */
	private static boolean isMac;
	static {
		try{
			isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");
		}
		catch(SecurityException e){
			isMac = false;
		}
	}

	/**
	 * Shares the main view's model rather than copying it. Switches to simplified and fast
	 * painting when the default rendering state is in use, and listens to both the main view and
	 * its change source.
	 */
	public OverviewPanel(Graph2DView s) {
		super(s.getModel(), null);
		addViewListener(new OverviewMouseHandler(this));
		getCanvasComponentJ().addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
			}

			// Does nothing unless keyboard navigation is allowed. The pan cases move the main
			// view's origin by half its canvas height or width in world units, so a 400 pixel tall
			// canvas at zoom 2 moves by 100. The last two cases multiply or divide the zoom by
			// 1.25.
			public void keyPressed(KeyEvent e) {
				if(!Boolean.TRUE.equals(getClientProperty("Overview.AllowKeyboardNavigation")))
					return;
				Point2D p;
				switch(e.getKeyCode()) {
					case '&':
						p = view.getViewOrigin();
						panTo(p.getX(), p.getY() - view.getCanvasComponentJ().getHeight()*0.5/view.getZoom(), 0.5);
						break;
					case '(':
						p = view.getViewOrigin();
						panTo(p.getX(), p.getY() + view.getCanvasComponentJ().getHeight()*0.5/view.getZoom(), 0.5);
						break;
					case '%':
						p = view.getViewOrigin();
						panTo(p.getX() - view.getCanvasComponentJ().getWidth()*0.5/view.getZoom(), p.getY(), 0.5);
						break;
					case '\'':
						p = view.getViewOrigin();
						panTo(p.getX() + view.getCanvasComponentJ().getWidth()*0.5/view.getZoom(), p.getY(), 0.5);
						break;
					case 107:
						view.setZoom(view.getZoom() * 1.25);
						view.refresh();
						break;
					case 109:
						view.setZoom(view.getZoom() / 1.25);
						view.refresh();
						break;
				}
			}
		});
		new WheelZoomListener(this);

		RenderingState renderingHints = getRenderingHintsState();
		if(renderingHints instanceof DefaultRenderingState){
			DefaultRenderingState rh = ((DefaultRenderingState) renderingHints);
			rh.setSimplifiedPainting(true);
			rh.setFastPainting(true);
		}

		view = s;
		view.getChangeSource().addPropertyChangeListener(this);
		view.addPropertyChangeListener(this);

		overlay = new ViewportOverlay();
		setUnits(21, 31);
		setLayoutScale(Double.MAX_VALUE);
	}

	GraphCanvas createCanvas() {
		return new OverviewCanvas(this, this);
	}

	// Averages the 2D Gaussian over an 11x11 sample grid around (x0, y0).
	private static double gaussianWeight(double sigma, double x0, double y0) {
		double sumValue = 0.0D;
		for(double y = y0 - 0.5D; y < y0 + 0.6D; y += 0.1D) {
			for(double x = x0 - 0.5D; x < x0 + 0.6D; x += 0.1D)
				sumValue += 1.0D / (6.283185307179586D * sigma * sigma) * Math.pow(2.718281828459045D, -(x * x + y * y) / (2.0D * sigma * sigma));
		}

		// The absolute scale here does not matter, because gaussianKernel divides every weight by
		// the kernel's total.
		sumValue /= 121.0D;
		return sumValue;
	}

	/**
	 * Samples at offsets x - size/2, which for size 5 run from -2.5 to 1.5. Dividing by the total
	 * makes the weights sum to 1, so the blur keeps overall brightness.
	 */
	private static float[] gaussianKernel(double sigma, int size) {
		float[] kernel = new float[size * size];
		float sumValue = 0.0F;
		for(int y = 0; y < size; y++) {
			for(int x = 0; x < size; x++){
				float value = (float) gaussianWeight(sigma, x - size * 0.5D, y - size * 0.5D);
				kernel[x + y * size] = value;
				sumValue += value;
			}
		}

		for(int i = 0; i < kernel.length; i++)
			kernel[i] /= sumValue;
		return kernel;
	}

	/**
	 * Sets the world rectangle to the model's bounding box grown by 20 on each side, so (0, 0,
	 * 100, 50) becomes (-20, -20, 140, 90).
	 */
	protected void adjustBoundsWithMargin(Graph2DView view) {
		Rectangle r = view.getModel().getBoundingBox();
		int xm = r.x - 20;
		int ym = r.y - 20;
		int wm = r.width + 40;
		int hm = r.height + 40;
		view.setWorldRect(xm, ym, wm, hm);
	}

	/**
	 * Moves the overlay to the main view's visible rectangle and flags the cached images for
	 * rebuilding before the full repaint. Does nothing while view is still null, as it is until
	 * the constructor assigns it.
	 */
	public void refresh() {
		if(view == null)
			return;
		Rectangle2D vr = view.getVisibleRect();
		if(overlay != null)
			overlay.setBounds(vr.getX(), vr.getY(), vr.getWidth(), vr.getHeight());
		needsRepaint = true;
		super.refresh();
	}

	/**
	 * Same as refresh, but repaints only the given rectangle in component pixels.
	 */
	void repaintRegion(int x, int y, int w, int h) {
		if(view == null)
			return;
		Rectangle2D vr = view.getVisibleRect();
		if(overlay != null)
			overlay.setBounds(vr.getX(), vr.getY(), vr.getWidth(), vr.getHeight());
		needsRepaint = true;
		repaint(x, y, w, h);
	}

	/**
	 * Refreshes after each resize so the overlay and the cached images match the new size.
	 */
	public void reshape(int x, int y, int width, int height) {
		super.reshape(x, y, width, height);
		refresh();
	}

	/**
	 * A model change replaces the shown graph. For zoom and scroll changes, only the union of the
	 * previous and current visible rectangles is repainted. That union is scaled to pixels, moved
	 * one pixel up and left, and grown by four, so both the old and new overlay outlines are
	 * covered. needsRepaint is put back afterwards so these repaints reuse the cached images
	 * instead of rendering the graph again. Any other property does a full refresh.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if("Graph2D".equals(evt.getPropertyName())) {
			setGraph(view.getModel());
			return;
		}
		if("Zoom".equals(evt.getPropertyName())) {
			boolean oldRepaint = needsRepaint;
			if(lastViewRect != null) {
				Rectangle2D vr = view.getVisibleRect();
				Rectangle2D lvr = vr.createUnion(lastViewRect);
				double z1 = Math.max(((Double) evt.getOldValue()).doubleValue(), ((Double) evt.getNewValue()).doubleValue());

				Point p = getViewLocation();
				int x = (int) Math.floor((lvr.getX() - p.getX()) * z1) - 1;
				int y = (int) Math.floor((lvr.getY() - p.getY()) * z1) - 1;
				int w = (int) Math.ceil(lvr.getWidth() * z1) + 4;
				int h = (int) Math.ceil(lvr.getHeight() * z1) + 4;
				repaintRegion(x, y, w, h);
				lastViewRect = vr;
			} else {
				refresh();
				lastViewRect = view.getVisibleRect();
			}
			needsRepaint = oldRepaint;
			return;
		}
		if("ViewPoint".equals(evt.getPropertyName())){
			boolean oldRepaint = needsRepaint;
			if(lastViewRect != null){
				Rectangle2D vr = view.getVisibleRect();
				Rectangle2D lvr = vr.createUnion(lastViewRect);

				Point p = getViewLocation();
				double zoom = getZoom();
				int x = (int) Math.floor((lvr.getX() - p.getX()) * zoom) - 1;
				int y = (int) Math.floor((lvr.getY() - p.getY()) * zoom) - 1;
				int w = (int) Math.ceil(lvr.getWidth() * zoom) + 4;
				int h = (int) Math.ceil(lvr.getHeight() * zoom) + 4;
				repaintRegion(x, y, w, h);
				lastViewRect = vr;

			}else{
				refresh();
				lastViewRect = view.getVisibleRect();
			}
			needsRepaint = oldRepaint;
			return;
		}
		refresh();
	}

	/**
	 * Animates only when sharpness is below 1 and Overview.AnimateScrollTo is true. Otherwise the
	 * main view jumps at once, which keeps drags with sharpness 1 immediate.
	 */
	void panTo(double x, double y, double sharpness) {
		if((sharpness < 1) && Boolean.TRUE.equals(getClientProperty("Overview.AnimateScrollTo"))){
			scroller.animateTo(x, y, sharpness);
			return;
		}
		view.scrollTo(x, y);
		view.refresh();
	}

	/**
	 * Holds the main view's visible rectangle in world coordinates. The canvas reads its bounds
	 * directly to place the clear window, the border and the zoom handle.
	 */
	private static class ViewportOverlay implements Figure {
		private Rectangle2D.Double bounds;
		private Color fillColor;

		public void setBounds(double x, double y, double width, double height) {
			bounds.setRect(x, y, width, height);
		}

		public void draw(Graphics2D g2d) {
			Color old = g2d.getColor();
			g2d.setColor(fillColor);
			g2d.fill(bounds);
			g2d.setColor(old);
		}

		public boolean containsPoint(double x, double y) {
			return bounds.contains(x, y);
		}

		public Rectangle getBounds() {
			return bounds.getBounds();
		}

		private ViewportOverlay() {
			bounds = new Rectangle2D.Double();
			fillColor = new Color(100, 100, 100, 100);
		}

	}

	/**
	 * Each 20 ms tick moves the main view's origin by the fraction easing of the remaining
	 * distance. It snaps to the target and stops once easing is at least 1, 500 ms have passed
	 * since the last animateTo, or fewer than 5 pixels remain at the main view's zoom.
	 */
	final class AnimatedScroller implements ActionListener {
		private final Timer timer;
		private Point2D.Double target;
		private long endTime;
		private double easing;

		public void actionPerformed(ActionEvent e) {
			Point2D orig = view.getViewOrigin();
			double zoom = view.getZoom();
			double dx = target.x - orig.getX();
			double dy = target.y - orig.getY();
			double newX = orig.getX() + dx * easing;
			double newY = orig.getY() + dy * easing;
			double diffX = target.x - newX;
			double diffY = target.y - newY;
			// For example, at zoom 1 moving from 0 toward 100 with easing 0.5 gives 50, 75, 87.5,
			// 93.75, then 96.875. That leaves 3.125, which is under 5, so the view snaps to 100.
			if((easing >= 1) || (System.currentTimeMillis() > endTime) || (Math.max(Math.abs(diffX), Math.abs(diffY)) * zoom < 5)) {
				timer.stop();
				newX = target.x;
				newY = target.y;
			}
			view.scrollTo(newX, newY);
			view.refresh();
		}

		/**
		 * Retargets a running animation rather than starting another one, and each call restarts
		 * the 500 ms deadline.
		 */
		public void animateTo(double x, double y, double f) {
			target.x = x;
			target.y = y;
			easing = f;
			endTime = System.currentTimeMillis() + 500L;
			if(!timer.isRunning())
				timer.start();
		}

		public AnimatedScroller() {
			target = new Point2D.Double(0.0D, 0.0D);
			timer = new Timer(20, this);
			timer.setRepeats(true);
			timer.setDelay(20);
		}
	}

	class OverviewMouseHandler extends MouseInputMode {

		double pressX2;
		double pressY2;
		double viewStartX;
		double viewStartY;
		boolean panning;
		double anchorX;
		double anchorY;
		boolean zooming;
		boolean moved;

		/**
		 * moved is cleared on press and set on any drag, so releasing after a drag does not also
		 * scroll.
		 */
		public void onClick(double x, double y) {
			if(!moved)
				panTo(x, y, 0.5);
		}

		/**
		 * Presses outside the overlay start no pan. The press point and the main view's origin at
		 * that moment anchor the drag.
		 */
		public void onLeftPress(double x, double y) {
			if(!overlay.containsPoint(x, y))
				return;
			pressX2 = x;
			pressY2 = y;
			viewStartX = view.getViewOrigin().getX();
			viewStartY = view.getViewOrigin().getY();
			panning = true;
		}

		/**
		 * Shifts the starting origin by the drag distance in world units, with sharpness 1 so
		 * panTo scrolls immediately.
		 */
		public void onLeftDrag(double x, double y) {
			if(panning)
				panTo(viewStartX + (x - pressX2), viewStartY + (y - pressY2), 1.0D);
		}

		public void onLeftRelease(double x, double y) {
			panning = false;
			zooming = false;
		}

		/**
		 * The corner test works in component pixels: both coordinates must be within 2 pixels of
		 * the overlay's lower right corner, which is the square the canvas draws as the handle.
		 * Any other press falls through to normal handling.
		 */
		public void mousePressed(MouseEvent e2) {
			moved = false;
			if(Boolean.TRUE.equals(getClientProperty("Overview.AllowZooming"))) {
				int vx = viewXOf(overlay.bounds.getMaxX());
				int vy = viewYOf(overlay.bounds.getMaxY());
				// a press on the overlay's lower right corner starts zooming
				if((Math.abs(vx - e2.getX()) < 3) && (Math.abs(vy - e2.getY()) < 3)) {
					zooming = true;
					anchorX = view.getViewOrigin().getX();
					anchorY = view.getViewOrigin().getY();
				} else {
					zooming = false;
					super.mousePressed(e2);
				}
				return;
			} else {
				super.mousePressed(e2);
				return;
			}
		}

		/**
		 * Zooms the main view so a rectangle twice the anchor-to-cursor distance fits its canvas,
		 * keeping the origin at the anchor. With anchor (0, 0), cursor (100, 50) and an 800 by 600
		 * canvas, the zoom is min(800/200, 600/100) = 4. An unchanged zoom skips the refresh.
		 */
		public void mouseDragged(MouseEvent e2) {
			moved = true;
			if(zooming) {
				double x = worldXOf(e2.getX());
				double y = worldYOf(e2.getY());
				double width = Math.abs(anchorX - x) * 2D;
				double height = Math.abs(anchorY - y) * 2D;
				double z = Math.min(view.getCanvasComponentJ().getWidth() / width, view.getCanvasComponentJ().getHeight() / height);
				if(z == view.getZoom())
					return;
				view.setZoom(z);
				view.scrollTo(anchorX, anchorY);
				view.refresh();
			} else {
				super.mouseDragged(e2);
			}
		}

		public OverviewMouseHandler(EditorContext2 editor) {
			super(editor);
		}
	}

	/**
	 * Keeps two images of the rendered graph: buffer holds the plain rendering, and backBuffer
	 * holds a fogged copy that is also blurred in the funky style. Painting shows backBuffer
	 * everywhere and buffer inside the overlay, or the reverse when Overview.Inverse is true.
	 */
	static final class OverviewCanvas extends GraphCanvas {
		private BufferedImage buffer;
		private BufferedImage backBuffer;
		private ConvolveOp blurOp;
		private final OverviewPanel overview;

		/**
		 * Builds the 5 by 5 blur once, with sigma 0.9 or a Number from Overview.funkyTheta, so
		 * later changes to that property have no effect. Both images are reallocated only when the
		 * component size changes, and it returns true then so the caller renders into the new
		 * images.
		 */
		private boolean updateBuffers() {
			if(blurOp == null) {
				int size = 5;
				double theta = 0.90000000000000002D;
				Object th = overview.getClientProperty("Overview.funkyTheta");
				if(th instanceof Number)
					theta = ((Number) th).doubleValue();
				float[] k = gaussianKernel(theta, size);
				Kernel kernel = new Kernel(size, size, k);
				blurOp = new ConvolveOp(kernel);
			}
			if((buffer != null) && (getWidth() == buffer.getWidth()) && (getHeight() == buffer.getHeight()))
				return false;
			if(isMac)
			{
				buffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
				backBuffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			} else {
				buffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
				backBuffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
			}
			return true;
		}

		public OverviewCanvas(OverviewPanel op, Graph2DView view) {
			super(view);
			overview = op;
		}

		public void paintComponent(Graphics graphics) {
			boolean refreshed = updateBuffers();
			// The graph is rendered again only into new images or after a refresh; scroll and zoom
			// repaints reuse the existing pair.
			if(refreshed || overview.needsRepaint){
				BufferedImage back = backBuffer;
				BufferedImage front = buffer;
				Color haze = (Color) overview.getClientProperty("Overview.FogColor");
				if(haze == null)
					haze = new Color(0.85F, 0.85F, 0.85F, 0.6F);
				if(overview.needsRepaint)
				{
					resetCache();
					overview.needsRepaint = false;
				}
				Graphics2D g2Front = front.createGraphics();
				try{
					g2Front.setColor(getBackground());
					g2Front.clearRect(0, 0, getWidth(), getHeight());
					g2Front.setClip(0, 0, getWidth(), getHeight());
					super.paintComponent(g2Front);
				}
				finally{
					g2Front.dispose();
				}
				// The blurred style is skipped on macOS. Both branches lay the translucent haze,
				// light gray at 60 percent opacity by default, over backBuffer.
				if("Funky".equals(overview.getClientProperty("Overview.PaintStyle")) && !isMac){
					blurOp.filter(buffer, backBuffer);
					Graphics2D g2Back = back.createGraphics();
					try{
						g2Back.setColor(haze);
						g2Back.fillRect(0, 0, getWidth(), getHeight());
					}
					finally{
						g2Back.dispose();
					}
				}else{
					Graphics2D g2Back = back.createGraphics();
					try{
						g2Back.drawImage(buffer, 0, 0, null);
						g2Back.setColor(haze);
						g2Back.fillRect(0, 0, getWidth(), getHeight());
					}
					finally{
						g2Back.dispose();
					}
				}
			}
			if(overview.needsRepaint)
			{
				resetCache();
				overview.needsRepaint = false;
			}
			BufferedImage backCopy = backBuffer;
			BufferedImage frontCopy = buffer;
			if(Boolean.TRUE.equals(overview.getClientProperty("Overview.Inverse"))) {
				backCopy = buffer;
				frontCopy = backBuffer;
			}
			graphics.drawImage(frontCopy, 0, 0, null);
			int x0 = worldToViewX(overview.overlay.bounds.x);
			int y0 = worldToViewY(overview.overlay.bounds.y);
			// Clamps the overlay to the component so the copied window stays inside the images;
			// overlay x from -30 to 70 copies columns 0 to 70. When the overlay lies entirely past
			// one edge, the method returns before drawing the border and the handle.
			int magOffsetX = Math.max(0, x0);
			int magOffsetY = Math.max(0, y0);
			int x1 = worldToViewX(overview.overlay.bounds.getMaxX());
			int y1 = worldToViewY(overview.overlay.bounds.getMaxY());
			int magExtentX = Math.min(getWidth(), x1);
			int magExtentY = Math.min(getHeight(), y1);
			if((magExtentX < magOffsetX) || (magExtentY < magOffsetY))
				return;
			graphics.drawImage(backCopy, magOffsetX, magOffsetY, magExtentX, magExtentY, magOffsetX, magOffsetY, magExtentX, magExtentY, null);
			Color border = (Color) overview.getClientProperty("Overview.BorderColor");
			if(border == null)
				border = Color.lightGray;
			graphics.setColor(border);
			// The border uses the unclamped corners, so it follows the overlay even where it runs
			// past the edge.
			graphics.drawRect(x0, y0, x1 - x0, y1 - y0);
			if(Boolean.TRUE.equals(overview.getClientProperty("Overview.AllowZooming"))) {
				graphics.setColor(Color.darkGray);
				// The 3 by 3 handle is centered on the lower right corner, matching the hit test
				// in OverviewMouseHandler.mousePressed.
				graphics.fillRect(x1 - 1, y1 - 1, 3, 3);
			}
		}
	}
}
