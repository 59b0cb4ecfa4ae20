/*
 * Decides whether a diagram object passes a selection, using one int flag set per group of object
 * types together with the object's visibility. accepts tests the object's type in a fixed order
 * and finds whether it counts as visible, through the document's realizers or the object itself.
 * It then checks the ALLOW bit for visible objects or the DENY bit for hidden ones in that group's
 * flags.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.Node3;
import graph.transform.ObjectFilter;

/**
 * The filter checks various settings, and will accept diagram objects based on
 * their visibility as well as type.
 */
public class SelectionFilter implements ObjectFilter {
	/**
	 * Flags are tested as bits: 1 admits visible objects, 2 admits hidden ones, 3 admits both, and
	 * UNSET (-1, all bits set) also admits both.
	 */
	public static final int UNSET = -1;
	public static final int ALLOW = 1;
	public static final int DENY = 2;
	
	final Graph document;
	
	int segmentFlags;
	int markerFlags;
	int nodeFlags;
	int figureFlags;
	
	public SelectionFilter(Graph document) {
		// With every group set to ALLOW, only visible objects are accepted.
		this(document, ALLOW, ALLOW, ALLOW, ALLOW);
	}
	public SelectionFilter(Graph document, int segmentFlags, int markerFlags,
			int nodeFlags, int figureFlags) {
		super();
		this.document = document;
		this.segmentFlags = segmentFlags;
		this.markerFlags = markerFlags;
		this.nodeFlags = nodeFlags;
		this.figureFlags = figureFlags;
	}
	
	public int getSegmentFlags() {
		return segmentFlags;
	}
	public void setSegmentFlags(int segmentFlags) {
		this.segmentFlags = segmentFlags;
	}
	public int getMarkerFlags() {
		return markerFlags;
	}
	public void setMarkerFlags(int markerFlags) {
		this.markerFlags = markerFlags;
	}
	public int getNodeFlags() {
		return nodeFlags;
	}
	public void setNodeFlags(int nodeFlags) {
		this.nodeFlags = nodeFlags;
	}
	public int getFigureFlags() {
		return figureFlags;
	}
	public void setFigureFlags(int figureFlags) {
		this.figureFlags = figureFlags;
	}
	
	/**
	 * The first matching instanceof branch decides, so an object of several listed types is judged
	 * by the earliest; an object of none of them is rejected.
	 */
	public boolean accepts(Object obj) {
		/*
		 * Must check proper order of instanceof.
		 * Objects of any other type are not accepted.
		 */
		if (obj instanceof Edge) {
			// Edges, bends and edge handles share nodeFlags, while Node3 and PortCandidate objects
			// share segmentFlags.
			if (document.getEdgeRealizer((Edge) obj).isVisible()) {
				return (nodeFlags & ALLOW) != 0;
			} else {
				return (nodeFlags & DENY) != 0;
			}
		}
		if (obj instanceof Node3) {
			if (document.getNodeRealizer((Node3) obj).isVisible()) {
				return (segmentFlags & ALLOW) != 0;
			} else {
				return (segmentFlags & DENY) != 0;
			}
		}
		if (obj instanceof EdgeLabel) {
			EdgeLabel label = (EdgeLabel) obj;
			// A label counts as visible here when it is attached and has no owner or a root owner.
			if (label.isAttached() && (label.getOwner() == null ||
					label.getOwner().isRoot())) {
				return (figureFlags & ALLOW) != 0;
			} else {
				return (figureFlags & DENY) != 0;
			}
		}
		if (obj instanceof Bend) {
			if (document.getEdgeRealizer(((Bend) obj).getEdge()).isVisible()) {
				return (nodeFlags & ALLOW) != 0;
			} else {
				return (nodeFlags & DENY) != 0;
			}
		}
		if (obj instanceof EdgeHandle) {
			if (((EdgeHandle) obj).getEdge().isVisible()) {
				return (nodeFlags & ALLOW) != 0;
			} else {
				return (nodeFlags & DENY) != 0;
			}
		}
		if (obj instanceof EdgeRealizer2) {
			if (((EdgeRealizer2) obj).isVisible()) {
				return (markerFlags & ALLOW) != 0;
			} else {
				return (markerFlags & DENY) != 0;
			}
		}
		if (obj instanceof PortCandidate) {
			if (((PortCandidate) obj).getRealizer().isVisible()) {
				return (segmentFlags & ALLOW) != 0;
			} else {
				return (segmentFlags & DENY) != 0;
			}
		}
		return false;
	}

}
