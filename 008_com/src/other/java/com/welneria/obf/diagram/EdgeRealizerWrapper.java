/*
 * An Edge tied to an AbstractEdge owner: construction registers the wrapper with the owner,
 * createEdge into a GraphView pairs the new edge with a copy of that owner, and removal detaches
 * the owner.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.diagram.graph.Edge;
import com.welneria.obf.diagram.graph.Graph;
import com.welneria.obf.diagram.graph.Node2;

class EdgeRealizerWrapper extends Edge {
  AbstractEdge owner;
  
  protected EdgeRealizerWrapper(GraphView v, Node2 s, 
	  Edge sp, Node2 t, Edge tp, int si, int ti,
	  AbstractEdge o) {
	super(v, s, sp, t, tp, si, ti);
	if (o != null) {
	  this.owner = o;
	  o.setOwnerEdge(this);
	}
  }
  
  public GraphView getGraphView() {
    return (GraphView)getGraph();
  }
  
  public Edge createEdge(Graph g, Node2 s, Node2 t) {
	if (g instanceof GraphView) {
	  EdgeRealizerWrapper e = new EdgeRealizerWrapper((GraphView)g, 
		s, null, t, null, 0, 0, 
		owner.copy());	  
	  return e;
	}
	else {
	  // Graphs other than GraphView get a plain edge from the base class.
	  return super.createEdge(g, s, t);
	}
  }
      
  protected void onRemove() {
	super.onRemove();
	if (owner != null) {
	  owner.detach();
	}
  }
}
