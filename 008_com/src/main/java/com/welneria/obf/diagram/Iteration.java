/*
 * Supplies the iterators used to walk diagram elements, turning one source traversal into a stream
 * of nodes, edges, ports and bends. FilteredTraversal splits the elements a SegmentIteratorSource
 * yields into those tied to a selection and those that are not, joins the two streams in an order
 * set by direction with ConcatIterator, and hands them to ExpandingIterator. ExpandingIterator,
 * through IteratorBase, expands each node or edge into a buffer of parts chosen by flag bits, in
 * forward or mirrored order. Every iterator here rejects remove().
 */
package com.welneria.obf.diagram;

import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.graph.model.Edge;
import com.welneria.obf.graph.model.Node2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *  Various machinery for traversing graph elements.
 */
class Iteration {
  
  static final int FLAG_SET_81 = 81;
  static final int FLAG_SET_46 = 46;
  static final int FLAG_SET_124 = 124;
    
  private Iteration() {
  }

  /**
   * Yields the one element given to the constructor exactly once, even when it is null; a second
   * next() throws NoSuchElementException.
   */
  static class SingleIterator implements Iterator {

    private final Object	element;
    private boolean		pending;

    public SingleIterator( Object element ) {
      this.element	= element;
      this.pending	= true;
    }

    public boolean hasNext() {
      return pending;
    }
  
    public Object next() {
      if(pending == false)
	throw new NoSuchElementException();
      
      pending = false;
      return element;
    }
    
    public void remove() {
      throw new UnsupportedOperationException();
    }    
  }

  /**
   * Wraps another SegmentIteratorSource so that its elements come out grouped by selection. The
   * forward field decides only whether isVertexSelected also follows the paint context's opposite
   * node.
   */
  static class FilteredTraversal implements SegmentIteratorSource {
    
    private SegmentIteratorSource	traversal;
    private boolean		forward;

    public FilteredTraversal(SegmentIteratorSource traversal,
			     boolean forward) {
      this.traversal	= traversal;
      this.forward	= forward;
    }
  
    public Iterator iteratePositions(final GraphView graph,
				     final int flags) {
      return buildIterator(graph, flags, true);
    }
    
    public Iterator iterateCandidates(final GraphView graph,
				      final int flags) {
      return buildIterator(graph, flags, false);
    }

    /**
     * Builds two independent traversals of the same source, one keeping selected elements and one
     * keeping the rest, so the source is walked twice per call. The direction flag both orders the
     * two groups and picks forward or reversed expansion.
     */
    private Iterator buildIterator( final GraphView graph,
				    final int flags,
				    final boolean isPotentialPosition ) {
      
      com.welneria.obf.graph.util.FilterIterator selected =
	new com.welneria.obf.graph.util.FilterIterator(traversalIterator(graph,
							     isPotentialPosition),
			  new com.welneria.obf.graph.util.Predicate() {
			    public boolean test(Object object) {
			      return isSelected(object, graph);
			    }
			  });

      com.welneria.obf.graph.util.FilterIterator unselected =
	new com.welneria.obf.graph.util.FilterIterator(traversalIterator(graph,
							     isPotentialPosition),
			  new com.welneria.obf.graph.util.Predicate() {
			    public boolean test(Object object) {
			      return !isSelected(object, graph);
			    }
			  });

      return new ExpandingIterator(graph,
				   new ConcatIterator(unselected,
						      selected,
						      isPotentialPosition),
				   flags,
				   isPotentialPosition);
    }
    
    /**
     * The parameter shadows the field of the same name; it picks the source method by direction,
     * not by the selection rule, and always asks the source for flag value 3.
     */
    private Iterator traversalIterator(GraphView graph, boolean forward) {
      return forward ? traversal.iteratePositions(graph, 3) :
	traversal.iterateCandidates(graph, 3);
    }
    
    /* check, whether the graph element is associated with a selected object
    */
    private boolean isSelected(Object object, GraphView graph) {
      // && binds tighter than ||, so this reads as (Node2 and vertex selected) or (Edge and edge
      // selected); any other object counts as unselected.
      return object instanceof Node2 &&
	isVertexSelected(graph, (Node2)object) ||
	object instanceof Edge &&
	isEdgeSelected(graph, (Edge)object);
    }
    
    /**
     * A node counts as selected if it is selected itself, if an edge listed by its realizer is
     * selected, or if one of its ports is selected.
     */
    private boolean isVertexSelected(GraphView graph, Node2 node) {
      if(graph.isNodeSelected(node) ||
	hasSelectedNeighbor(graph, node) ||
	hasSelectedEdge(graph, node) )
	return true;

      // Only in forward mode, the check moves on to the node the paint context pairs with this one
      // and applies the same test there; a null context or opposite ends it with false.
      if(forward) {
	EdgeReconnector controller = graph.getPaintContext();
	if(controller != null) {
	  Node2 opposite = controller.getOpposite(node);
	  return opposite != null && isVertexSelected(graph, opposite);
	}
      }

      return false;
    }
    
    /**
     * An edge counts as selected through its own selection, a selected bend, or either end node
     * passing the full vertex test.
     */
    private boolean isEdgeSelected(GraphView graph, Edge edge) {
      return graph.isEdgeSelected(edge) ||
	hasSelectedIncidence(graph, edge) ||
	isVertexSelected(graph, edge.getSource()) ||
	isVertexSelected(graph, edge.getTarget());
    }
    
    /**
     * Despite the name, this scans the node's ports (Handle objects) for a selected one; the count
     * check skips asking for an iterator when there are none.
     */
    private boolean hasSelectedEdge(GraphView graph, Node2 node) {
      NodeRealizer realizer = graph.getRealizer(node);
      if(realizer.getPortCount() > 0) {
	for(Iterator p=realizer.getPorts(); p.hasNext(); ) {
	  Handle port = (Handle)p.next();
	  if( port.isSelected() )
	    return true;
	}
      }

      return false;
    }

    private boolean hasSelectedNeighbor(GraphView graph, Node2 node) {
      NodeRealizer realizer = graph.getRealizer(node);
      for(int i=0; i < realizer.getEdgeCount(); i++) {
	boolean selected = realizer.getEdge(i).isSelected();
	if( NodeRealizer.ENABLED ) return selected;
	if( selected ) return true;
      }
      return false;
    }
    
    private boolean hasSelectedIncidence(GraphView graph, Edge edge) {
      AbstractEdge realizer = graph.getEdgeRealizer(edge);
      for(int i=0; i < realizer.getBendCount(); i++) {
	boolean selected = realizer.getBend(i).isSelected();
	if( NodeRealizer.ENABLED ) return selected;
	if( selected ) return true;
      }
      return false;
    }  
  } 
  
  /* helper class for concatenating iterators
   */ 
  static final class ConcatIterator implements Iterator {
    
    private final Iterator iterators[];
    private int index;
    
    ConcatIterator(Iterator i1, Iterator i2, boolean forward) {
      // Unless NodeRealizer.ENABLED is set, forward keeps the given order; buildIterator passes
      // unselected then selected, so positions list unselected elements first and candidates list
      // selected ones first.
      this.iterators = forward && !NodeRealizer.ENABLED ?  new Iterator[] { i1, i2 } : 
	new Iterator[] { i2, i1 };
      this.index = 0;
    }    

    public boolean hasNext() {
      // index only moves forward, so an exhausted iterator is never asked again.
      for(; index < iterators.length; index++) {
	boolean hasMore = iterators[index].hasNext();
	if( NodeRealizer.ENABLED ) return hasMore;
	if( hasMore ) return true;
      }

      return false;
    }
  
    public Object next() {
      if( hasNext() ) return iterators[index].next();

      throw new NoSuchElementException();
    }
    
    public void remove() {
      throw new UnsupportedOperationException();
    }       
  }
  
  /* helper class to expand a list of candidate objects
     relative to a traversal direction
   */
  static final class ExpandingIterator extends IteratorBase {

    private final Iterator source;
    private final boolean emitFirst;

    ExpandingIterator(GraphView graph,
		      Iterator candidates,
		      int flags,
		      boolean emitFirst ) {
      super(graph, flags);
      this.source = candidates;
      this.emitFirst = emitFirst;
    }

    void fillBuffer() {
      while( buffer.isEmpty() && source.hasNext() ) {
	Object candidate = source.next();
	if(candidate instanceof Edge) {
	  // emitFirst chooses the forward expansion; the continue stops the node check below from
	  // running for an edge.
	  if( emitFirst ) {
	    collectEdge( (Edge)candidate );
	    if( !NodeRealizer.ENABLED ) continue;
	  }
	  collectEdgeReversed( (Edge)candidate );
	  if( !NodeRealizer.ENABLED ) continue;
	}
	
	if(candidate instanceof Node2) {
	  if( emitFirst ) {
	    collectVertex( (Node2)candidate );
	    if( !NodeRealizer.ENABLED ) continue;
	  }
	  collectVertexReversed( (Node2)candidate );
	  if( NodeRealizer.ENABLED ) break;
	}
      }
    }
  }
  
  /* base class for traversals of edges and nodes
   */
  static abstract class IteratorBase implements Iterator {
    /**
     * Parts are gathered one candidate at a time into buffer, and cursor marks the next one to
     * return.
     */
    final GraphView graph;
    final int flags;

    ArrayList buffer;
    int cursor;
    
    protected IteratorBase(GraphView graph, int flags) {
      this.graph = graph;
      this.flags = flags;
    }
    
    /**
     * The buffer is made on first use. When cursor has passed the last entry it is cleared and
     * refilled: with 3 buffered parts and cursor 3, 3 > 2 triggers fillBuffer. An empty buffer
     * after refilling means the traversal is over.
     */
    public boolean hasNext() {
      if( buffer==null ) {
	initBuffer();
      }
      
      if( cursor > buffer.size() - 1 ) {
	cursor = 0;
	buffer.clear();
	fillBuffer();
      }
      
      return( !buffer.isEmpty() );
    }

    public Object next() {
      if( hasNext() )
	return buffer.get( cursor++ );

      throw new NoSuchElementException();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    void initBuffer() {
      buffer = new ArrayList();
    }

    abstract void fillBuffer();

    /**
     * Adds, in this order and each under its own bit, the edge (2), its source and target ports
     * (4), its bends by bend iterator (8) and its bends by index (0x20); with both 8 and 0x20 set,
     * each bend is added twice.
     */
    void collectEdge( Edge e ) {
      if( (flags & 2) != 0 )
	buffer.add(e);

      AbstractEdge r = graph.getEdgeRealizer(e);
      if( (flags & 4) != 0 ) {
        buffer.add(r.getSourcePort());
        buffer.add(r.getTargetPort());
      }

      if( (flags & 8) != 0 ) {
	for(BendIterator i = r.bendIterator(); i.isValid(); i.moveNext()) {
	  buffer.add(i.current());
	  if( NodeRealizer.ENABLED ) return;
	}
      }

      if( (flags & 0x20) != 0 ) {
	for(int i = 0, j = r.getBendCount(); i < j; i++) {
	  buffer.add(r.getBend(i));
	  if( NodeRealizer.ENABLED ) return;
	}
      }
    }

    /**
     * Adds the node (1), then its ports (0x40), then the edges its realizer lists (0x10).
     */
    void collectVertex( Node2 n ) {
      if( (flags & 1) != 0 )
	buffer.add(n);

      NodeRealizer r = graph.getRealizer(n);
      if( (flags & 0x40) != 0 ) {
        for(int i = 0, j = r.getPortCount(); i < j; i++) {
          buffer.add(r.getPort(i));
          if( NodeRealizer.ENABLED ) return;
        }
      }

      if( (flags & 0x10) != 0 ) {
	for(int i = 0, j = r.getEdgeCount(); i < j; i++) {
	  buffer.add(r.getEdge(i));
	  if( NodeRealizer.ENABLED ) return;
	}
      }
    }

    /**
     * Mirrors collectEdge: bends by index from last to first, then bends by iterator walking
     * backward from rewind, then target before source port, and the edge itself last. The labeled
     * blocks let the NodeRealizer.ENABLED checks skip straight to the port or edge step.
     */
    void collectEdgeReversed( Edge e ) {
      AbstractEdge r = graph.getEdgeRealizer(e);

      ends: {
        bends: {
          if( (flags & 0x20) != 0 )
            for(int i = r.getBendCount(); i-- > 0; ) {
              buffer.add(r.getBend(i));
              if( NodeRealizer.ENABLED ) break bends;
            }
      
          if( (flags & 8) != 0 ) {
            BendIterator i = r.bendIterator();
            for(i.rewind(); i.isValid(); i.movePrevious()) {
              buffer.add(i.current());
              if( NodeRealizer.ENABLED ) break ends;
            }
          }
        }
      
        if( (flags & 4) != 0 ) {
          buffer.add(r.getTargetPort());
          buffer.add(r.getSourcePort());
        }
      }
      
      if( (flags & 2) != 0 )
        buffer.add(e);
    }
    
    /**
     * Mirrors collectVertex: edges from last to first, then ports from last to first, then the
     * node.
     */
    void collectVertexReversed( Node2 n ) {
      NodeRealizer r = graph.getRealizer(n);

      edges: {
        if( (flags & 0x10) != 0 )
          for(int i = r.getEdgeCount(); i-- > 0; ) {   
            buffer.add(r.getEdge(i));
            if( NodeRealizer.ENABLED ) break edges;
          }
      
        if( (flags & 0x40) != 0 )
          for(int i = r.getPortCount(); i-- > 0; ) {   
            buffer.add(r.getPort(i));
            if( NodeRealizer.ENABLED ) return;
          }
      }

      if( (flags & 1) != 0 )
        buffer.add(n);
    }
  }
  
  /* helper class for reversed iteration over lists 
   */
  static final class ReverseListIterator implements Iterator {
    private final ArrayList items;
    private int index;
    
    ReverseListIterator(ArrayList list) {
      this.items = list;
      this.index = list.size() - 1;
    }
    
    public boolean hasNext() {
      return index > -1;
    }
  
    public Object next() {
      try {
	// Reading past the start gives index -1 and IndexOutOfBoundsException, which is rethrown as
	// the NoSuchElementException the Iterator contract expects.
	return items.get(index--);
      } catch(IndexOutOfBoundsException ex) {
	throw new NoSuchElementException();
      }
    }
    
    public void remove() {
      throw new UnsupportedOperationException();
    }       
  }
  
  /* helper class for iterator delegation
   */
  static final class IteratorWrapper implements Iterator {
    private final Iterator delegate;

    IteratorWrapper(ArrayList list) {
      this.delegate = list.iterator();
    }

    public boolean hasNext() {
      return delegate.hasNext();
    }
  
    public Object next() {
      return delegate.next();
    }
    
    public void remove() {
      throw new UnsupportedOperationException();
    }           
  }
}
