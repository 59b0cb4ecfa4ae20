package app.layout.orthogonal.support;

import app.geom.DoublePair;
import app.geom.MathUtil;
import app.graph.edgelabel.LayoutContext;
import app.graph.edgelabel.LayoutStrategy;
import app.graph.edgelabel.Side;
import app.layout.Diagram;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

/**
 * Chooses the rotation of the layout context whose edge directions deviate
 * least from the angles of the original edges.
 */
public class AngleLayout implements LayoutStrategy {

	private static boolean clockwise = false;
	
	protected Graph graph;
	protected LayoutContext context;
	
	protected DataProvider fixedFilter;
    private int cost = 0;
    private int defaultLength = 10;
    private int weightA = 5;
    private int weightB = 2;
    
	public AngleLayout()
	{		
		// By default the filter accepts nothing, so no edge is excluded until setSolution replaces
		// it.
		this.fixedFilter = new FalseFilter(this);
	}
	
	public void setContext(LayoutContext context) {
		this.context = context;
		this.graph = context.getGraph();
	}

    public int getCost() {
        return cost;
    }
    
    public void setSolution(EdgeMap map) {
        // From here on, edges this map accepts are skipped both when computing angles and when
        // summing rotation costs.
        fixedFilter = map;
    }

    public void setDefaultLength(int defaultLength) {
        this.defaultLength = defaultLength;
    }

    public int getDefaultLength() {
        return defaultLength;
    }

    public void setWeightA(int weightA) {
        this.weightA = weightA;
    }

    public int getWeightA() {
        return weightA;
    }

    public void setWeightB(int weightB) {
        this.weightB = weightB;
    }

    public int getWeightB() {
        return weightB;
    }

	public void layout() {
		
		// The graph must be a Diagram, or this cast throws ClassCastException.
		Diagram graph = (Diagram) this.graph;
		TypedStore nodeLimit = this.graph.createNodeMap();
		
		// compute the direction angle of all edges
		EdgeMap angle = this.graph.createEdgeMap();
		computeAngles(graph, angle, fixedFilter, nodeLimit);

		// mark the edges at moved nodes
		EdgeMap label = this.graph.createEdgeMap();
		applyEdgeWeights(label);
      
		// With the default weights this is 2 * (5 + 2) = 14.
		int minimumEdgeWeight = 2 * (weightA + weightB);
      	
		EdgeMap weight = graph.createEdgeMap();
      
		EdgeCursor edgeCursor = graph.edges();      
		while (edgeCursor.ok()) {
			// every edge gets the same weight
			weight.setInt(edgeCursor.edge(), minimumEdgeWeight);        
			edgeCursor.next();
		}
      
		// create a solver for the angle layout
		GroupingFeature solver = new GroupingFeature();
		solver.setContext(this.context);
		solver.setChains(nodeLimit);
		solver.setMarkedEdges(label);
		solver.setEdgeWeights(weight);    
		solver.setClockwise(AngleLayout.clockwise);
      
		// compute all rotations
		EdgeMap rotation = this.graph.createEdgeMap();
		solver.setRotations(rotation);
		solver.solve();    
      
		// apply the rotation with the lowest angle cost
		chooseRotation(rotation, angle);
		this.context.applyLayout();
      
		// release the temporary maps
		this.graph.disposeEdgeMap(rotation);
		this.graph.disposeEdgeMap(angle);
		this.graph.disposeNodeMap(nodeLimit);
		this.graph.disposeEdgeMap(label);
		// The cost is only meaningful after solve has run.
		cost = solver.getCost();
		graph.disposeEdgeMap(weight);
	}

	private void applyEdgeWeights(EdgeMap result) {
		NodeCursor nodes = graph.nodes();
		while (nodes.ok()) {
		     Node3 node = nodes.node();
		
		    // only treat moved nodes
		    if (context.isMoved(node)) {
		   	 EdgeCursor ec = node.edges();
		   	 while (ec.ok()) {
		   		 Edge e = ec.edge();
		   		 
		   		 // skip edges leading to fixed nodes
		   		 if (isFixed(e.target())) { 
		   			 ec.next();
		   			 continue;
		   		 }
		   		 
		   		 // The mapped edge is marked, not e itself.
		   		 result.setBool(context.getMappedEdge(e), true);
		   		 
		   		 ec.next();
		   	 }
		    }
		     nodes.next();
		   }
	}
	
	/**
	 * Determines the rotation with the lowest angle costs and applies it.
	 * 
	 * @param rotation
	 *          the edge map of rotations. 
	 */
	private void chooseRotation(EdgeMap rotation, EdgeMap angle) {
	
      Side bestSide = null;
      // The first side with a finite total always replaces this starting value.
      double primaryAngleCost = Double.MAX_VALUE;
      
	  // first edge of the graph
      Edge movedEdge = graph.edges().edge();

	  // try all four sides
      for (int i = 0; i < 4; i++) {
    	 Side side = Side.forIndex(i);			   
    	 context.applyRotation(rotation, movedEdge, side);
		     
	     // sum up the angle costs for all edges
	     double cost = 0;
		         
	     EdgeCursor edges = graph.edges();
	     while (edges.ok()) {
	    	 Edge edge = edges.edge();
				        
			 // edges excluded by the filter don't contribute
	    	 boolean doSkip = fixedFilter.accepts(edge);
		     if (doSkip) {
		    	edges.next();
				continue;
			 }
	    	 doSkip = fixedFilter.accepts(context.getMappedEdge(edge));
		     if (doSkip) {
		    	edges.next();
				continue;
			 }
				        
			 // direction of the edge in the rotated layout, in radians
			 double layoutAngle = context.getDirection(edge)
			    .rotate(2).getIndex() * Math.PI / 2;
			 double costAngle = angle.getDouble(edge);
				        
		     // skip edges without a computed angle
		     if (Double.isNaN(costAngle)) {
		     	edges.next();
		     	continue;
			 }
				        
			 double degree = MathUtil.addAngles(layoutAngle, -costAngle);
			 // This folds the deviation so that, for example, 3*PI/2 counts as PI/2.
			 if (degree > Math.PI) {
			 	degree = 2 * Math.PI - degree;
			 }
				        
			 cost += degree;
			 edges.next();
	    }
		     
		 // keep the cheapest rotation
		 if (cost < primaryAngleCost) {
			 primaryAngleCost = cost;
			 bestSide = side;
		 }
      }
      //set smallest angle
      this.context.applyRotation(rotation, movedEdge, bestSide);      
      this.context.finishRotation();
   }

	private boolean isFixed(Node3 node) {
		return context.isPinned(node)|| context.isMoved(node);
	}

	/**
	 * Computes the angle of each edge relative to the vector (0, 1) and
	 * builds the chains of consecutive edges around each node.
	 * 
	 */
	private void computeAngles(Diagram graph, EdgeMap angle, DataProvider filter, TypedStore nodeLimit) {
      
	  // Slots are indexed by edge.index(), which must be below edgeCount; filtered edges keep 0
	  // and get no entry in the angle map.
	  double[] compAngle = new double[graph.edgeCount()];
	  DoublePair typeOfAngle = new DoublePair(0, 1);
	  
      EdgeCursor edges = graph.edges();
      while (edges.ok()) {
         Edge edge = edges.edge();
         
         // skip edges excluded by the filter
         if (filter.accepts(edge)) {
        	 edges.next();
        	 continue;
         }

         // compute the angle between the edge and the reference vector
         DoublePair from = new DoublePair(graph.getTargetPoint(edge), graph.getSourcePoint(edge));
         double to = DoublePair.angleBetween(typeOfAngle, from);
         
         compAngle[edge.index()] = to;
         angle.setDouble(edge, to);
         
         edges.next();
      }
      
      // build the chains of consecutive edges around each node
      NodeCursor nodes = graph.nodes();
      while (nodes.ok()) {
    	  Node3 node = nodes.node();
    	  ChainList chains = new ChainList();
    	  EdgeCursor ec;    	
		  
		  // count the edges not excluded by the filter
		  int counter = 0;
	      ec = node.edges();
	      while (ec.ok()) {
		     boolean doSkip = filter.accepts(ec.edge());
		     if (doSkip) {
		    	ec.next();
		    	continue ;
		     } 
		     counter++;
		     ec.next();
	      }
    	  
		  // chains need at least two such edges
	      if (counter >= 2) {
	    	  // skip to the first edge not excluded by the filter
	    	  ec = node.edges();
	    	  
	    	  boolean doSkip = filter.accepts(ec.edge());
		      // This loop ends because counter >= 2 guarantees an unfiltered edge exists.
		      while (doSkip) {
		    	 ec.next();
			     doSkip = filter.accepts(ec.edge());
		      }
		      
		      Chain chain = new Chain();
		      chain.addEdge(ec.edge());
		      
		      Edge[] edge = new Edge[2];
		      edge[0] = ec.edge();
		      ec.next();
		      
	    	  // Runs degree times with cyclic advance, so it wraps back to the starting edge and
	    	  // closes the last chain.
	    	  for (int i = 0; i < node.degree(); ++i) {
	    		  edge[1] = ec.edge();
				  chain.addEdge(edge[1]);
					
					// excluded edges only extend the current chain
					if (filter.accepts(edge[1])) { 
						ec.nextCyclic();
						continue;
					}
					
					// round the angle between consecutive edges to a multiple of 90 degrees
					double angleDiff = MathUtil.addAngles
						(compAngle[edge[1].index()], -compAngle[edge[0].index()]);
					
					int degree;
					// An exact zero difference means the edges overlap. The same direction gives
					// -1, otherwise 3.
					if (angleDiff == 0) {
						// are the edges overlapping with the same direction ?
						if (DoublePair.sameDirection(new DoublePair(
							graph.getSegment(edge[0])),
								new DoublePair(graph.getSegment(edge[1])))) {
							degree = -1;
						} else {
							degree = 3;
						}
					}
					else { // general case
						// This counts quarter turns minus one. For example, PI/2 gives 0, PI gives
						// 1, 3*PI/2 gives 2, and 0.1 gives -1.
						degree = (int) Math.floor((2 * angleDiff) / Math.PI + 0.5) - 1;
					}
					
					chain.setOrder(degree);									
					
		    		// for moved nodes the maximum length is limited
					if (context.isMoved(node)) {
			    		// With the defaults, degree 0 gives 2 * (5 - 2) = 6, degree 2 gives max(0,
			    		// -6) = 0, and the others give 10.
			    		if		 (degree == 0) chain.setLimit(
			    			  new Integer(Math.max(0, 2 * (weightA - weightB))));
			    		else if (degree == 2) chain.setLimit(
			    			  new Integer(Math.max(0, 2 * (weightB - weightA))));
			    		else				  chain.setLimit(
			    			  new Integer(defaultLength));
					}
					else
						chain.setLimit(new Integer(defaultLength));
					
					// add the chain to its list
					chains.add(chain);
					
		            // The next chain starts with the edge that ended this one, so neighbouring
		            // chains share it.
		            chain = new Chain();
		            chain.addEdge(edge[1]);
		            edge[0] = edge[1];
					ec.nextCyclic();
					
				}
	    	}
	    	
	    	nodeLimit.setObject(node, chains);
	    	
	    	nodes.next();
      }
	}
}
