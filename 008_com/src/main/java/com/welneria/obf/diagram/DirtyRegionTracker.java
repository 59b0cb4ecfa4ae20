package com.welneria.obf.diagram;

import com.welneria.obf.diagram.collections.ObjectCursor;
import com.welneria.obf.diagram.animation.AnimationEvent;
import com.welneria.obf.diagram.animation.AnimationListener;
import com.welneria.obf.diagram.animation.AnimationRunner;
import com.welneria.obf.diagram.geom.RectUtil;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the area covered by figures, layers and overlays between animation frames so that only
 * the changed part of the surface is repainted.
 */
public class DirtyRegionTracker implements AnimationListener {
	private final DiagramView surface;

	private FigureList figures;
	private List layers;
	private List overlays;

	private boolean locked;
	private Rectangle2D.Double dirtyBounds;

	public DirtyRegionTracker(DiagramView surface) {
		this.surface = surface;
		dirtyBounds = null;
		locked = false;

		figures = new FigureList();
		layers = new ArrayList();
		overlays = new ArrayList();
	}

	/**
	 * Returns the value of the "surface" property
	 * 
	 * @return Returns the surface.
	 */
	public DiagramView getSurface() {
		return surface;
	}

	public void addFigure(Figure figure) {
		if (figure == null)
			return;
		
		figures.add(figure);
	}

	public void removeFigure(Figure figure) {
		if (figure == null)
			return;
		
		figures.remove(figure);
	}

	public void addOverlay(Overlay overlay) {
		if (overlay == null)
			return;
		
		overlays.add(overlay);
	}

	public void removeOverlay(Overlay overlay) {
		if (overlay == null)
			return;
		
		overlays.remove(overlay);
	}

	public void addLayer(Flags layer) {
		if (layer == null)
			return;
		
		layers.add(layer);
	}

	public void removeLayer(Flags layer) {
		if (layer == null)
			return;
		
		layers.remove(layer);
	}

	public void clearAll() {
		layers.clear();
		overlays.clear();
		figures.clear();
	}

	public void handleEvent(AnimationEvent event) {
		switch (event.getType()) {
		case 3:
			resetDirtyBounds();
			break;

		case 0:
			Object src = event.getSource();
			boolean forward = (src instanceof AnimationRunner)
					&& ((AnimationRunner)src).isRunning()
					&& ((AnimationRunner)src).isForward();
			boolean dragging = surface.getTool().isDragging();
			
			// Mark the tool as dragging while a forward run repaints,
			// then restore its previous state
			if (forward)
				surface.getTool().setDragging(true);
			
			repaintDirty();
			
			if (forward)
				surface.getTool().setDragging(dragging);
			break;

		case 4:
			resetDirtyBounds();
			break;
		}
	}

	/**
	 * This method will clear the current dirty bounds
	 */
	public void resetDirtyBounds() {
		dirtyBounds = null;
	}

	/**
	 * Requests a full repaint of the surface
	 */
	public void repaint() {
		surface.refresh();
	}
	
	/**
	 * Causes the surface to update the dirty bounds
	 */
	public void repaintDirty() {		
		// While locked every call does a full refresh and drops the stored region, so partial
		// repaints start fresh after unlocking.
		if (locked) {
			surface.refresh();
			resetDirtyBounds();
		} else if(dirtyBounds == null) {
			// Called only to record current bounds for the next partial repaint; the result is
			// unused because a full refresh follows.
			computeDirtyBounds();
			surface.refresh();
		} else {
			Rectangle2D.Double bounds = computeDirtyBounds();
			if (bounds.width > 0 && bounds.height > 0)
				surface.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}

	/**
	 * This is set if the client does something that requires a full screen update
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * This is set if the client does something that requires a full screen update
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
		resetDirtyBounds();
	}

	/**
	 * Scans for repaint regions and returns the dirty one
	 */
	private Rectangle2D.Double computeDirtyBounds() {
		double x1 = surface.worldXOf(0);
		double y1 = surface.worldYOf(0);

		// The visible area in world coordinates, from screen pixel 0 to the surface width and
		// height.
		Rectangle2D.Double clip = new Rectangle2D.Double(x1, y1, surface.worldXOf(surface.getWidth()) - x1, surface.worldYOf(surface.getHeight()) - y1);
		
		Rectangle2D.Double ctotalBounds = new Rectangle2D.Double();
		Rectangle2D.Double cbounds = new Rectangle2D.Double();
		// A rectangle with width and height -1 counts as empty here, so the first real union
		// replaces it instead of growing it from the origin.
		ctotalBounds.setRect(0, 0, -1, -1);

		// Scan the figures
		for(ObjectCursor it=figures.iterator(); it.hasNext(); it.advance()) {
			Figure fig = (Figure) it.current();
			cbounds.setRect(0, 0, -1, -1);
			addFigureBounds(fig, cbounds);

			if (clip.intersects(cbounds)) {
				// Only collect bounds that touch the visible area
				RectUtil.union(ctotalBounds, cbounds, ctotalBounds);
			}
		}

		// Scan the layers
		for(int i = 0, cnt = layers.size(); i < cnt; i++) {
			Flags layer = (Flags) layers.get(i);
			cbounds.setRect(0, 0, -1, -1);

			addLayerBounds(layer, cbounds);

			if (clip.intersects(cbounds)) {
				// Only collect bounds that touch the visible area
				RectUtil.union(ctotalBounds, cbounds, ctotalBounds);
			}
		}

		// Scan the overlays
		for(int i = 0, cnt = overlays.size(); i < cnt; i++) {
			Overlay overlay = (Overlay) overlays.get(i);
			cbounds.setRect(0, 0, -1, -1);

			addOverlayBounds(overlay, cbounds);

			if (clip.intersects(cbounds)) {
				// Only collect bounds that touch the visible area
				RectUtil.union(ctotalBounds, cbounds, ctotalBounds);
			}
		}

		// With no previous region the whole visible area is taken as dirty, so the first partial
		// repaint after a reset covers the full view.
		if (dirtyBounds == null)
			dirtyBounds = clip;

		// Combine the previous and current dirty regions, limited to the visible area
		RectUtil.union(dirtyBounds, ctotalBounds, cbounds);
		RectUtil.intersection(clip, cbounds, cbounds);

		// Pad a non-empty dirty region
		if (cbounds.width >= 0 && cbounds.height >= 0) {
			cbounds.x -= 10;
			cbounds.y -= 10;
			cbounds.width += 20;
			cbounds.height += 20;
		}

		// Only this pass's collected bounds are kept, so the next pass repaints the union of where
		// things were and where they are now, which clears stale pixels.
		dirtyBounds = ctotalBounds;
		return cbounds;
	}

	protected void addFigureBounds(Figure figure, Rectangle2D bounds) {
		// Include the figure bounds in the total bounds
		RectUtil.union(figure.getBounds(), bounds, bounds);
	}

	protected void addOverlayBounds(Overlay overlay, Rectangle2D bounds) {
		overlay.expandBounds(bounds);
	}

	protected void addLayerBounds(Flags layer, Rectangle2D bounds) {
		layer.accumulateBounds(bounds);
	}
}
// end of class DirtyRegionTracker
