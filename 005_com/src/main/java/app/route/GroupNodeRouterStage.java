/*
 * Routes the edges attached to selected group nodes apart from the rest of the graph, using the
 * OrthogonalEdgeRouter found in the wrapper chain. route hides every selected node, optionally
 * leaving a border node whose self-loop outlines its box, and routes the remaining edges with a
 * temporary edge filter under the owner's selected-edges key. It then routes the collected group
 * edges in passes, unhiding their end nodes, moving each routed end at a group node onto a small
 * port node and hiding the group nodes again. Finally it reconnects edges to their group nodes,
 * deletes port and border nodes and restores the owner's scope and the context's providers.
 */
package app.route;

import app.geom.Point2;
import app.graph.BendList;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMarks;
import app.graph.ListCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodePredicate;
import app.graph.NodeStack;
import app.layout.ComponentLayouter;
import app.layout.DecodeContext;
import app.layout.Layouter;
import app.layout.LayouterWrapper;
import app.layout.NodeBox;
import app.layout.group.LayoutKeys;
import app.layout.group.NodeChainIndex;
import app.util.ItemFilter;

import java.util.HashSet;

/**
 * Internal helper class.
 */ 
public class GroupNodeRouterStage extends ComponentLayouter {

    boolean active = false;
    
    /**
     * DecodeContext key to specify border nodes.
     * If this is used the value needs to map nodes to Boolean values.
     */
    static final Object GROUP_BORDER_NODE_KEY = "GroupNodeRouterStage#GROUP_BORDER_NODE_DBKEY";


    /**
     * When true, each group node gets a border node, unless the owner's spacing is not positive.
     */
    boolean useGroupBorder = true;

    /**
     * Creates a new instance.
     */
    public GroupNodeRouterStage() {
    }

    /**
     * Creates an instance that wraps the given layouter.
     * 
     * @param core the layout algorithm being wrapped
     */
    public GroupNodeRouterStage(Layouter core) {
        super(core);
    }

    public boolean accepts(DecodeContext aContext) {
        if (getCoreLayouter() == null) {
            return true;
        } else {
            // Puts a ProbeStage between this stage and its core and runs the whole routing, so
            // each call meant for the core becomes an accepts check in ProbeStage.route; the
            // probe's accepts then restores the core and reports whether every check passed.
            ProbeStage probe = new ProbeStage(this);
            route(aContext);
            return probe.accepts(aContext);
        }
    }
    
    public void route(DecodeContext aContext) {
        OrthogonalEdgeRouter owner = findOwnerStage();
        
        // This provider must be registered whenever the group path runs, since getBool is called
        // on every node without a null check.
        NodePredicate predicate = aContext.getDataProvider(LayoutKeys.SELECTED_NODES_KEY);
        if (!NodeChainIndex.isBypassed(aContext) && owner != null) {
            // Shadows the field for this call only: a non-positive owner spacing turns border
            // nodes off without changing the setting.
            boolean useGroupBorder = this.useGroupBorder;
            if (owner.getSpacing() <= 0) {
                useGroupBorder = false;
            }
            
            // Map each edge to the group node it was detached from, filled when a routed end is
            // moved to a port node.
            EdgeMarks sourceOverrides = aContext.createEdgeMap();
            EdgeMarks targetOverrides = aContext.createEdgeMap();
            
            EdgeList selectedEdges = new EdgeList();
            NodeStack selectedNodes = new NodeStack();

            NodeMarks isBorderNode = aContext.createNodeMap();
			if (useGroupBorder) {
                aContext.addDataProvider(GROUP_BORDER_NODE_KEY, isBorderNode);
            }
            // Built before any node is hidden; used later to find the ancestors and children of
            // hidden end nodes.
            NodeChainIndex n = new NodeChainIndex(aContext);

			// An edge between two selected nodes, or a self-loop, is met more than once here, so
			// the set keeps selectedEdges free of duplicates.
			HashSet edgeSet = new HashSet();
            for (NodeCursor nc = aContext.nodes(); nc.ok(); nc.next()) {
				Node node = nc.node();
                
                if (predicate.getBool(node)) {
                    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
                        Edge edge = ec.edge();

						// e.g. a self-loop
                        if (edgeSet.add(edge)) {
                            selectedEdges.add(edge);
                        }
                    }
                    selectedNodes.add(node);
                    
					if (useGroupBorder) {

                        // The border node sits at the box's top-left corner and its self-loop
                        // bends run through the other three corners, so node and loop together
                        // trace the box outline.
                        Node border = aContext.createNode();
                        NodeBox box = aContext.getNodeBox(node);
                        aContext.setSize(border, owner.getBorderSize(), owner.getBorderSize());
                        aContext.setLocation(border, box.getX(), box.getY());
                        
                        BendList borderBends = new BendList();
                        borderBends.add(new Point2(box.getX() + box.getWidth(), box.getY()));
                        borderBends.add(new Point2(box.getX() + box.getWidth(), box.getY() + box.getHeight()));
                        borderBends.add(new Point2(box.getX(), box.getY() + box.getHeight()));

						// the selfloop
                        aContext.setPoints(aContext.createEdge(border, border), borderBends);

						// mark as border node
                        isBorderNode.setBool(border, true);
                    }
                    aContext.hideNode(node);
                }
            }

            Object filterKey = owner.getSelectedEdgesKey();
            NodePredicate edgesPredicate = aContext.getDataProvider(owner.getSelectedNodesKey());
            // The owner's own edge selection, consulted by both filters and put back at the end.
            final NodePredicate innerPredicate = aContext.getDataProvider(filterKey);
            final byte edgeType = owner.getScope();
            
            {
                final NodeMarks borderNodes = isBorderNode;
				final NodePredicate outerPredicate = edgesPredicate;
				// Under scope 2 an edge must pass the owner's edge selection; under scope 4 one
				// end must be selected under the owner's selected-nodes key; under every scope but
				// 4, edges leaving a border node are rejected, which keeps the border self-loops
				// out of routing.
				ItemFilter itemFilter = new ItemFilter() {
                    
					private final byte kind = edgeType;
					private final NodePredicate innerPred = innerPredicate;
					private final NodePredicate outerPred = outerPredicate;
					private final NodeMarks marks = borderNodes;
					
                    public boolean accept(Object item) {
                        
						Edge edge = (Edge)item;
                        if (kind == 2 && !innerPred.getBool(edge)) {
                            return false;
                        }
                        if (kind == 4) {
                            if (!(outerPred.getBool(edge.source())
                                    || outerPred.getBool(edge.target()))) {
                                return false;
                            }
                        } else {
                            if (marks.getBool(edge.source())) {
                                return false;
                            }
                        }
                        return true;
                    }
                };
                
                // Switching the owner to scope 2 pairs with installing the filter under its
                // selected-edges key; the original scope stays in edgeType for the restore.
                owner.setScope((byte) 2);
                aContext.addDataProvider(filterKey, itemFilter);
            }
            
            // Group nodes are hidden, so this first call covers only the visible edges that pass
            // the filter.
            getCoreLayouter().route(aContext);
            
            {
                final NodeMarks borderNodes = isBorderNode;
				final NodePredicate outerPredicate = edgesPredicate;
				final NodePredicate groupPredicate = predicate;
                // Same tests as the first filter, plus one end must be a selected group node, so
                // later core calls handle only group edges.
                ItemFilter itemFilter = new ItemFilter() {
                    
					private final byte kind = edgeType;
					private final NodePredicate innerPred = innerPredicate;
					private final NodePredicate outerPred = outerPredicate;
					private final NodeMarks marks = borderNodes;
					private final NodePredicate groupPred = groupPredicate;

                    public boolean accept(Object item) {
						Edge edge = (Edge)item;
                        if (kind == 2 && !innerPred.getBool(edge)) {
                            return false;
                        }
                        if (kind == 4) {
                            if (!(outerPred.getBool(edge.source())
                                    || outerPred.getBool(edge.target()))) {
                                return false;
                            }
                        } else {
                            if (marks.getBool(edge.source())) {
                                return false;
                            }
                        }
                        return groupPred.getBool(edge.source())
                            	|| groupPred.getBool(edge.target());
                    }
					
                };
                
                aContext.addDataProvider(filterKey, itemFilter);
            }
            
            EdgeList tmpSelectedEdges = new EdgeList(selectedEdges.edges());
            
            // the selected edges are handled in passes: an edge with an end node in a chain
            // that was already collected in the current pass waits for the next pass
            EdgeList insiders = null;
            HashSet tmpNodes = new HashSet(); // buffer for nodes in the chains of added nodes
            while (true) {
            	insiders = new EdgeList();
            	tmpNodes.clear();
            	
            	// for all selected edges
            	for (ListCursor ec = tmpSelectedEdges.firstCell(); ec != null; ec = ec.next()) {
            		Edge e = (Edge) ec.value();
            		
            		Node s = e.source();
            		Node t = e.target();
            		
            		if (tmpNodes.contains(s) || tmpNodes.contains(t)) {
            			// this edge is already known to be in a chain
            			continue;
            		}
            		
            		// is the source node hidden?
            		if (!aContext.containsNode(s)) {
            			// make sure we remember all nodes of the chain because
            			// we don't want to reprocess the chain.
            			Node cNode = n.getParent(s);
            			// Collects every ancestor of the hidden end plus what n.getChildren
            			// returns, so other edges touching the same chain wait for a later pass.
            			while (cNode != null) {
            				tmpNodes.add(cNode);
            				cNode = n.getParent(cNode);
                		}
            			
            			tmpNodes.addAll(n.getChildren(s));
            		}
            		
            		// is the target node hidden?
            		if (!aContext.containsNode(t)) {
            			// make sure we remember all nodes of the chain because
            			// we don't want to reprocess the chain.
            			Node cNode = n.getParent(t);
            			while (cNode != null) {
            				tmpNodes.add(cNode);
            				cNode = n.getParent(cNode);
                		}
            			
            			tmpNodes.addAll(n.getChildren(t));
            		}
            		
            		// Removing the cell takes the edge off the pending list, so each selected edge
            		// is routed in exactly one pass.
            		insiders.add(e);
            		tmpSelectedEdges.removeCell(ec);
            	}
            	
            	// tmpNodes is empty when a pass starts, so its first pending edge is always taken;
            	// the loop ends only once every selected edge has been routed.
            	if(insiders.isEmpty()) {
            		break;
            	}
            	
            	// bring back the end nodes and the edges of this pass
            	for (EdgeCursor ec = insiders.edges(); ec.ok(); ec.next()) {
            		Edge edge = ec.edge();
            		if (!aContext.containsNode(edge.source())) {
            			aContext.unhideNode(edge.source());
            		}
            		if (!aContext.containsNode(edge.target())) {
            			aContext.unhideNode(edge.target());
            		}
            		if (!aContext.containsEdge(edge)) {
            			aContext.unhideEdge(edge);
            		}
            	}
            	
            	getCoreLayouter().route(aContext);
            	
            	// attach the ends at selected nodes to small nodes placed at the ends of the path
            	for (EdgeCursor ec = insiders.edges(); ec.ok(); ec.next()) {
            		Edge edge = ec.edge();
            		if (predicate.getBool(edge.source())) {
            			// The path is read before changeEdge and set again afterwards so the
            			// computed route survives; the original source goes into sourceOverrides
            			// for the final reconnect.
            			Node port = aContext.createNode();
            			aContext.setSize(port, 5.0, 5.0);
            			BendList bends = aContext.getPath(edge);
            			aContext.setCenter(port, (Point2) bends.first());
            			Node oldSource = edge.source();
            			aContext.changeEdge(edge, port, edge.target());
            			aContext.setPath(edge, bends);
            			sourceOverrides.set(edge, oldSource);
            		}
            		// Same for the target end at the last path point; an edge with both ends
            		// selected gets two ports.
            		if (predicate.getBool(edge.target())) {
            			Node port = aContext.createNode();
            			aContext.setSize(port, 5.0, 5.0);
            			BendList bends = aContext.getPath(edge);
            			aContext.setCenter(port, (Point2) bends.last());
            			Node oldTarget = edge.target();
            			aContext.changeEdge(edge, edge.source(), port);
            			aContext.setPath(edge, bends);
            			targetOverrides.set(edge, oldTarget);
            		}
            	}
            	
            	// hide the selected nodes again
            	for (NodeCursor nc = selectedNodes.nodes(); nc.ok(); nc.next()) {
            		// Group nodes unhidden for this pass are hidden again, while the routed edges
            		// stay visible on their ports for the next pass.
            		if (aContext.containsNode(nc.node())) {
            			aContext.hideNode(nc.node());
            		}
            	}
            }
            
            // show the selected nodes again
            for (NodeCursor nc = selectedNodes.nodes(); nc.ok(); nc.next()) {
            	if (!aContext.containsNode(nc.node())) {
            		aContext.unhideNode(nc.node());
            	}
            }
            
            // reconnect the edges of the group to their original end nodes
            for (EdgeCursor ec = selectedEdges.edges(); ec.ok(); ec.next()) {

                Edge edge = ec.edge();

                // remember current source and target
                Node oldSource = null;
                Node oldTarget = null;

                // Only edges whose end was moved to a port have an entry; their current end is
                // that port, kept for deletion.
                Node source = (Node) sourceOverrides.get(edge);
                if (source == null) {
                    source = edge.source();
                } else {
                    oldSource = edge.source();
                }

                Node target = (Node) targetOverrides.get(edge);
                if (target == null) {
                    target = edge.target();
                } else {
                    oldTarget = edge.target();
                }

                // keep the computed path
                BendList bends = aContext.getPath(edge);
                // The path is re-set after reconnecting so the route computed in the passes
                // survives.
                aContext.changeEdge(edge, source, target);
                aContext.setPath(edge, bends);
                
                if (oldSource != null) {
                	aContext.removeNode(oldSource);
                }
                
                // The extra check keeps one node from being removed twice.
                if (oldTarget != null && oldTarget != oldSource) {
                	aContext.removeNode(oldTarget);
                }
            }
            
            // remove the border nodes
            for (NodeCursor nc = aContext.nodes(); nc.ok(); nc.next()) {
            	if (isBorderNode.getBool(nc.node())) {
            		aContext.removeNode(nc.node());
            	}
            }
            
            // restore the original state of the owner and of the DecodeContext elements
            {
                // Restores the original scope, drops the temporary filter and the border-node
                // provider, and reinstalls the owner's edge selection only if one existed.
                owner.setScope(edgeType);
                aContext.removeDataProvider(filterKey);
                if (useGroupBorder) {
                	aContext.removeDataProvider(GROUP_BORDER_NODE_KEY);
                }
                if (innerPredicate != null) {
                	aContext.addDataProvider(filterKey, innerPredicate);
                }
                aContext.disposeEdgeMap(sourceOverrides);
                aContext.disposeEdgeMap(targetOverrides);
                aContext.disposeNodeMap(isBorderNode);

                n.dispose();
            }
            
            
        } else {
        	// With no owner router, or when NodeChainIndex reports the context as bypassed, the
        	// core routes everything unchanged.
        	getCoreLayouter().route(aContext);
        }
    }


    /**
     * Follows wrapped core layouters downward and returns the first OrthogonalEdgeRouter, or null
     * once it reaches a layouter that is not a wrapper.
     */
    OrthogonalEdgeRouter findOwnerStage() {
        Layouter l = getCoreLayouter();
		while (l instanceof LayouterWrapper) {
            if (l instanceof OrthogonalEdgeRouter) {
                return (OrthogonalEdgeRouter) l;
            } else {
                l = ((LayouterWrapper)l).getCoreLayouter();
            }
        }
        return null;
    }


    /**
     * Takes the place of a wrapper's core: route only records in allAccepted whether its own core
     * accepts each context, and accepts puts the saved core back before reporting. The constructor
     * and accepts must be paired, or the wrapper keeps the probe as its core.
     */
    static class ProbeStage extends ComponentLayouter {
        Layouter inner;
        LayouterWrapper wrapped;

		boolean allAccepted = true;

        ProbeStage(LayouterWrapper wrapper) {
            this.inner = wrapper.getCoreLayouter();
            this.wrapped = wrapper;
            wrapper.setCoreLayouter(this);
        }
        
        public void route(DecodeContext aContext) {
            if (!getCoreLayouter().accepts(aContext)) {
                allAccepted = false;
            }
        }

        public boolean accepts(DecodeContext aContext) {
            wrapped.setCoreLayouter(inner);
            return allAccepted;
        }
        
    }
    
}
