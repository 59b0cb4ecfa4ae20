/*
 * Serves layout data keyed by original graph objects. It finds the mapper's copy of the object and
 * returns that copy's bounds, edge points or labels, so a mapper's copies can be read through the
 * DataAccess interface.
 */
package app.layout;

import app.linked.Edge;
import app.linked.Node3;

import java.awt.Rectangle;

class LayoutDataAccess implements DataAccess {
    private final LayoutMapper mapper;

    LayoutDataAccess(LayoutMapper mapper) {
        this.mapper = mapper;
    }

    public NodeBounds nodeLayout(Object key) {
        // The key must map to a node copy. Passing an edge key fails the cast with
        // ClassCastException.
        return this.mapper.getNodeLayout((Node3) LayoutMapper.graphElementsOf(this.mapper).get(key));
    }

    public BendList edgeLayout(Object key) {
        return this.mapper.getEdgeLayout((Edge) LayoutMapper.graphElementsOf(this.mapper).get(key));
    }

    public NodeLabel2[] nodeLabelLayouts(Object key) {
        return this.mapper.getNodeLabels((Node3) LayoutMapper.graphElementsOf(this.mapper).get(key));
    }

    public LabelLayoutInfo[] edgeLabelLayouts(Object key) {
        return this.mapper.getEdgePoints((Edge) LayoutMapper.graphElementsOf(this.mapper).get(key));
    }

    public Rectangle getBoundingBox() {
        return this.mapper.getBoundingBox();
    }

}
