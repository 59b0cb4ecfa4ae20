package app.layout3;

import app.geom.DoublePair;
import app.geom.Point2;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * MultiObjectMover handles the movement of multiple objects at once
 */
class MultiObjectMover extends Constraint {
	private Point2 origin; // Starting point of the constrained objects
	private double spacing; // Snapping distance before zoom is applied
	private Canvas model; // Canvas that the objects will be moved in
	private List contacts; // List of objects that are in contact with the mover
	private List movingObjects; // List of the objects being moved
	
	/**
	 * Constructs a MultiObjectMover instance given input parameters
	 * @param limit The limit passed to the Constraint
	 * @param model The model that the movement takes place in (Canvas object)
	 * @param spacing Snapping distance before zoom is applied
	 * @param origin Starting point of the constrained objects
	 * @param movingObjects List of objects being moved
	 */
	public MultiObjectMover(double limit, Canvas model, double spacing, Point2 origin, List movingObjects) {
		super(limit);
		// At least one object is required. The list is kept by reference, not copied.
		if(movingObjects.isEmpty()) {
			throw new IllegalArgumentException("movingObjects is empty.");
		}
		this.model = model;
		this.spacing = spacing;
		this.origin = origin;
		this.movingObjects = movingObjects;
		this.contacts = new ArrayList();
	}
	
	/**
	 * Adjusts objects to nearest positions along the x/y-axis
	 * Snaps objects to x and y-coordinate
	 */
	@Override
	public byte adjust(Point2 origin, Point2D.Double target, byte mask) {
		// Offsets are measured from this mover's own origin, not from the origin argument.
		DoublePair pair = findNearest(target.x - this.origin.x, target.y - this.origin.y);
		double dx = Math.abs(pair.getDx());
		double dy = Math.abs(pair.getDy());
		// The snap distance stays the same on screen. For example, spacing 8 at zoom 2 is 4 model
		// units.
		double unit = spacing / model.getZoom();
		
		 // The return bits are 1 for x snapped, 2 for y, 3 for both and 0 for neither.
		 if(Math.max(dx, dy) < unit) { // Object snaps to both x and y-coordinate
			 target.x += pair.getDx();
			 target.y += pair.getDy();
			 return 3;
			 
		 }else if(dx < unit) { // Object snaps to only the x-coordinate
			 target.x += pair.getDx();
			 return 1;
			 
		 }else if(dy < unit) { // Object snaps to only the y-coordinate
			 target.y += pair.getDy();
			 return 2;
		 }
		 return 0;
	}
	
	/**
	 * Finds the snapping offset of the moving object closest to the given offset
	 */
	private DoublePair findNearest(double px, double py) {
		 // This keeps the two objects with the smallest minimum snap distance. On a tie the
		 // earlier object stays first.
		 GridSnapper result1 = null;
		 GridSnapper result2 = null;
		 
		 double distance1 = Double.MAX_VALUE;
		 double distance2 = Double.MAX_VALUE;
		 
		 double scale = model.getScale();
		 
		 for(int i = 0; i < movingObjects.size(); i ++) {
			 GridSnapper nxtObject = (GridSnapper) movingObjects.get(i);
			 double nxtDistance = nxtObject.minSnapDistance(scale, px, py);
			 if(nxtDistance < distance1) {
				 result2 = result1;
				 distance2 = distance1;
				 result1 = nxtObject;
				 distance1 = nxtDistance;
			 }else if(nxtDistance < distance2) {
				 result2 = nxtObject;
				 distance2 = nxtDistance;
			 }
		 }
		 // With no object found, MAX_VALUE offsets leave the target unchanged in adjust for any
		 // finite unit.
		 if(result1 == null) {
			 return new DoublePair(Double.MAX_VALUE, Double.MAX_VALUE);
		 }
		 
		 // With only one candidate, its snap range is returned as is.
		 DoublePair easyResult = result1.snapRange(scale, px, py);
		 if(result2 == null) {
			 return easyResult;
		 }
		 
		 double ix = easyResult.getDx();
		 double iy = easyResult.getDy();
		 
		 DoublePair hardResult = result1.snapRange(scale, px, py);
		 if(hardResult.getDx() < Double.MAX_VALUE && result1.isReversedY()) {
			 ix = hardResult.getDx();
		 }
		 if(hardResult.getDy() < Double.MAX_VALUE && result1.isReversedX()) {
			 iy = hardResult.getDy();
		 }
		 return new DoublePair(ix, iy);

	}

	/**
	 * Collects the objects in contact and reports whether there are any
	 */
	@Override
	public boolean isSatisfied(Point2 origin, Point2 target, byte mask) {
		// contacts is rebuilt on every call, and getContacts returns this same list, so its
		// contents change with each check.
		contacts.clear();
		
		double dx = target.x - this.origin.x;
		double dy = target.y - this.origin.y;
		
		double scale = model.getScale();
		
		for(int i = 0; i < movingObjects.size(); i ++) {
			GridSnapper object = (GridSnapper) movingObjects.get(i);
			double nxtPos = object.maxSnapDistance(scale, dx, dy);
			// Only an exact zero counts as contact, with no tolerance.
			if(nxtPos == 0) {
				contacts.add(object);
			}
		}
		return !contacts.isEmpty();
	}

	/**
     * Creates the desired handle
     */
	@Override
	public Boundable getShape(GraphicsUtil util, Point2 handle) {
		return new CrossMarkers(this, handle);
	}
	
	/**
	 * 
	 * @param multiObj A referenced MultiObjectMover
	 * @return A list of objects that are in contact with the mover
	 */
	static List getContacts(MultiObjectMover multiObj) {
		return multiObj.contacts;
	}
	
	/**
	 * 
	 * @param multiObj A referenced MultiObjectMover
	 * @return The origin of the objects that are being moved
	 */
	static Point2 getOrigin(MultiObjectMover multiObj) {
		return multiObj.origin;
	}

}
