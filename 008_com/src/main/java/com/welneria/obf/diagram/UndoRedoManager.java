/*
 * Records graph changes as undoable edits and replays them on request. Graph events arrive through
 * handleEvent, hierarchy changes through recordChange, and realizer changes through nodesChanged
 * and edgesChanged. Each becomes a small UndoEdit that addEdit either pushes straight onto a
 * bounded HistoryBuffer or, while a start/end event block is open, collects so that collapseEdits
 * can push the whole block as one CompoundEdit. undo and redo flush any open block, then run a
 * stored edit with executingDepth raised so the events it fires are not recorded again, and
 * afterwards report the graph it touched through the activeGraph property. The Swing Undo and Redo
 * actions call these methods and are re-enabled from canUndo/canRedo after every history change.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.base.CandidateList;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.Element2;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.GraphEvent;
import com.welneria.obf.graph.base.HistoryStack;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList2;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.ObjectCursor;
import com.welneria.obf.graph.base.UndoEdit;
import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.B.I.layout.HierarchyEvent2;
import com.welneria.obf.graph.diagram.layout.LayoutListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class UndoRedoManager implements Element2,
                                        GraphView.StructureListener,
                                        LayoutListener
{
    /**
     * Editor context set through setOwner; refreshView uses it after an action and does nothing
     * while it is null.
     */
    private EditorContext2 owner;

    /**
     * activeGraph is the graph last reported as changed; pendingGraph gathers the graph reported
     * while a stored edit runs, and undo/redo make it active afterwards.
     */
    private Graph                   activeGraph, pendingGraph;
    /**
     * Fires the "activeGraph" property to listeners added with addChangeListener.
     */
    private PropertyChangeSupport   propertyChanges
                                        = new PropertyChangeSupport( this );


    /**
     * Listeners told about each edit as it enters the history, through notifyListeners.
     */
    private List                editListeners;

    private Action              undoAction,
                                redoAction;

    /**
     * View whose owner and structure listener are registered in the constructor and released again
     * in dispose.
     */
    private GraphView       source;
    /**
     * Hierarchy manager that sends HierarchyEvent2 to recordChange; it is the view's paint context
     * when the public view constructor is used.
     */
    private EdgeReconnector     registry;

    /**
     * Edits collected while a block is open; replaced by a new list once two or more are wrapped
     * in a CompoundEdit.
     */
    private CandidateList edits = new CandidateList();      // list<UndoEdit>
    /**
     * History starts with the capacity 40 set in the HistoryBuffer constructor.
     */
    private HistoryBuffer   history = new HistoryBuffer();

    /**
     * When true, nodesChanged and edgesChanged install copied realizers and record one edit per
     * element instead of one snapshot edit.
     */
    private boolean             merging;
    /**
     * Passed to realizer edits created afterwards; decides whether geometry or state is carried
     * onto the realizer being put back.
     */
    private boolean             significant = true;

    /**
     * Nesting count of open event blocks; at 0 addEdit pushes straight to the history.
     */
    private int                 postEventDepth;
    /**
     * Above 0 while the history runs a stored edit; addEdit then drops edits and setActiveGraph
     * defers to pendingGraph.
     */
    private int                 executingDepth;


    /**
     * Uses the view's paint context as the reconnector; a null view leaves both null, and only
     * edits passed to addEdit or handleEvent are recorded.
     */
    public UndoRedoManager(GraphView v)
    {
      this( v, (v == null) ? null : v.getPaintContext() );
    }

    public UndoRedoManager()
    {
      this( null, null );
    }

    /**
     * Registers as listener of the reconnector and as owner and structure listener of the view.
     * The undo and redo actions start disabled until updateActions enables them.
     */
    private UndoRedoManager(GraphView v, EdgeReconnector er)
    {
      this.undoAction = new UndoAction( this );
      this.redoAction = new RedoAction( this );

      this.editListeners = new ArrayList();

      this.registry = er;
      if (er != null)
      {
        er.attachListener( this );
      }

      this.source = v;
      if (v != null)
      {
        // With no paint context there is no group hierarchy to walk, so only the view itself is
        // registered.
        if (v.getPaintContext() == null)
        {
          v.registerOwner( this );
          v.setStructureListener( this );
          return;
        }

        // Walks the view and every nested group subgraph, registering this manager on each; only
        // GraphView instances can take a structure listener.
        UndoRedoManager.visitTree( v, v.getPaintContext(), new GraphVisitor()
        {
          public void visit(Graph g)
          {
            g.registerOwner( UndoRedoManager.this );

            if (g instanceof GraphView)
            {
              ((GraphView) g).setStructureListener( UndoRedoManager.this );
            }
          }
        } );
      }
    }

    /**
     * Releases every registration made by the constructor, walking the group tree again when a
     * paint context exists, then nulls all fields. After dispose the manager must not be used:
     * history, listeners and actions are gone, so calls such as canUndo fail.
     */
    public void dispose()
    {
      if (registry != null)
      {
        registry.detachListener( this );
        registry = null;
      }

      if (source != null)
      {
        if (source.getPaintContext() == null)
        {
          source.unregisterOwner( this );
          // Clears the structure listener only if it is still this manager, so a listener
          // installed by other code later is left in place.
          if (source.getStructureListener() == this)
          {
            source.setStructureListener( null );
          }
        }

        else UndoRedoManager.visitTree( source, source.getPaintContext(), new GraphVisitor()
        {
          public void visit(Graph g)
          {
            g.unregisterOwner( UndoRedoManager.this );

            if (g instanceof GraphView)
            {
              GraphView v = (GraphView) g;
              if (v.getStructureListener() == UndoRedoManager.this)
              {
                v.setStructureListener( null );
              }
            }
          }
        } );

        source = null;
      }

      edits = null;
      history = null;
      editListeners = null;

      undoAction = null;
      redoAction = null;
      owner = null;
      activeGraph = pendingGraph = null;

      propertyChanges = null;
    }

    public boolean isSignificant()
    {
      return this.significant;
    }

    /**
     * Takes effect only for realizer edits created after the call.
     */
    public void setSignificant(boolean sig)
    {
      this.significant = sig;
    }

    /**
     * Takes effect for the next nodesChanged or edgesChanged call.
     */
    public void setMerging(boolean merge)
    {
      this.merging = merge;
    }

    public boolean isMerging()
    {
      return merging;
    }

    public boolean canUndo()
    {
      return history.canUndo();
    }

    public boolean canRedo()
    {
      return history.canRedo();
    }

    /**
     * Drops the edit when getLimit is below 1 or while a stored edit executes, so replaying an
     * edit does not record the events it fires. Outside a block the edit is pushed, listeners see
     * it and the actions are refreshed; inside a block it waits in edits and listeners later see
     * only what collapseEdits pushes.
     */
    public void addEdit(UndoEdit e)
    {
      if (getLimit() < 1) return;
      if (this.executingDepth != 0) return;

      if (postEventDepth == 0)
      {
        history.push( e );
        notifyListeners( e );
        updateActions();
        return;
      }

      // inside a pre/post event block, collect it for a compound edit
      edits.add( e );
    }

    /**
     * Sets the history capacity, then re-reads canUndo and canRedo into the actions.
     */
    public void setLimit(int limit)
    {
      history.setCapacity( limit );
      updateActions();
    }

    /**
     * Sets the capacity to zero and back to the getSize value read before, then refreshes the
     * action states.
     */
    public void refreshLimit()
    {
      final int size = history.getSize();
      history.setCapacity( 0 );
      history.setCapacity( size );
      updateActions();
    }

    /**
     * Returns the history's getSize value; addEdit, handleEvent, recordChange's edits and the
     * realizer callbacks treat a value below 1 as recording switched off.
     */
    public int getLimit()
    {
      return history.getSize();
    }


    /**
     * Clears pendingGraph first so only graphs reported by this edit count. An open block is
     * flushed into one edit before undoing, so a half-finished block is undone as a whole.
     * executingDepth is raised around the call so the edit's own events are not recorded;
     * afterwards the pending graph becomes active and "activeGraph" is fired only if it differs
     * from the graph active before.
     */
    public void undo()
    {
      pendingGraph = null;

      Graph oldState = getActiveGraph();
      flushEdits();
      this.executingDepth++;
      history.undoLast();
      this.executingDepth--;
      updateActions();

      // pendingGraph stays null when the edit reported no graph; activeGraph is then left
      // unchanged and no event fires.
      if (pendingGraph != null)
      {
        setActiveGraph( pendingGraph );
        if (oldState != activeGraph) propertyChanges
            .firePropertyChange( "activeGraph", oldState, activeGraph );

        pendingGraph = null;
      }
    }

    /**
     * Mirrors undo, replaying the next edit from the history instead of reverting the last one.
     */
    public void redo()
    {
      pendingGraph = null;

      Graph oldState = getActiveGraph();
      flushEdits();
      this.executingDepth++;
      history.redoNext();
      this.executingDepth--;
      updateActions();

      if (pendingGraph != null)
      {
        setActiveGraph( pendingGraph );
        if (oldState != activeGraph) propertyChanges
            .firePropertyChange( "activeGraph", oldState, activeGraph );

        pendingGraph = null;
      }
    }

    /**
     * Closes any open block at once and pushes what it collected; no graph is passed, so no
     * activate/deactivate edits are added around it.
     */
    protected void flushEdits()
    {
      this.postEventDepth = 0;
      collapseEdits( null );
      updateActions();
    }

    public Object peekUndo()
    {
      return history.peek();
    }

    public boolean hasEdit(Object e)
    {
      return history.contains( e );
    }

    /**
     * True only while undo or redo is running a stored edit.
     */
    public boolean isExecuting()
    {
      return this.executingDepth > 0;
    }

    /**
     * Turns graph events into edits that reverse them. Every event except the block markers first
     * marks its graph as active, even when recording is off. Event types not listed in the switch
     * are ignored.
     */
    public void handleEvent(GraphEvent ev)
    {
      final byte evType = ev.getType();

      // 12 and 13 mark the start and the end of a block of changes
      if (evType != 12 &&
          evType != 13)
      {
        setActiveGraph( ev.getGraph() );
      }

      // With recording off, block markers are not counted either, so postEventDepth stays
      // unchanged.
      if (getLimit() < 1) return;

      switch (evType)
      {
        case 0:
        {
          addEdit( new NodeRemovedEdit(ev.getGraph(), (Node2) ev.getSubject()) );
          break;
        }

        case 3:
        {
          addEdit( new NodeAddedEdit(ev.getGraph(), (Node2) ev.getSubject()) );
          break;
        }

        case 1:
        {
          addEdit( new EdgeRemovedEdit(ev.getGraph(), (Edge) ev.getSubject()) );
          break;
        }

        case 5:
        {
          addEdit( new EdgeAddedEdit(ev.getGraph(), (Edge) ev.getSubject()) );
          break;
        }

        case 8:
        {
          addEdit( new EdgeReconnectedEdit(ev.getGraph(), (Edge) ev.getSubject()) );
          break;
        }

        case 12:
        {
          // Blocks nest: each start raises the depth, and addEdit collects instead of pushing
          // while it is above zero.
          this.postEventDepth++;
          break;
        }

        case 13:
        {
          // Only the end of the outermost block collapses the collected edits, bracketed with
          // activate/deactivate edits for the event's graph. Example: start, start, edit, end,
          // edit, end gives depths 1, 2, 1, 0, and both edits are pushed as one compound edit at
          // the final end.
          postEventDepth--;
          if (postEventDepth == 0)
          {
            collapseEdits( ev.getGraph() );
          }

          // An end event with no matching start drives the depth below zero and is rejected.
          if (postEventDepth < 0) throw new IllegalStateException(
              "Too many POST_EVENTs!" );

          break;
        }

        case 6:
        {
          addEdit( new NodeHiddenEdit(ev.getGraph(), (Node2) ev.getSubject()) );
          break;
        }

        case 7:
        {
          addEdit( new EdgeHiddenEdit(ev.getGraph(), (Edge) ev.getSubject()) );
          break;
        }

        case 11:
        {
          // The subject is a node list; the edit remembers the event's graph as the place the
          // nodes are moved back into on undo.
          addEdit( new NodesMovedEdit(ev.getGraph(), (NodeList2) ev.getSubject()) );
          break;
        }
      }
    }

    public Action getUndoAction()
    {
      return undoAction;
    }

    public Action getRedoAction()
    {
      return redoAction;
    }


    /**
     * Records hierarchy changes from the reconnector: type 6 snapshots a node's group state, type
     * 7 an edge's group end nodes, type 8 a change of parent for a node list. Types 6 and 7 also
     * mark the event's graph as active; other types are ignored.
     */
    public void recordChange(HierarchyEvent2 ev)
    {
      final EdgeReconnector er = ev.getView();
      switch (ev.getType())
      {
        case 6:
        {
          Node2 node = (Node2) ev.getValue();
          Graph g = ev.getNode();

          GroupStateEdit u = new GroupStateEdit( node, er );
          addEdit( u );
          setActiveGraph( g );
          break;
        }

        case 7:
        {
          Edge edge = (Edge) ev.getValue();
          Graph g = ev.getNode();

          // isReconnected at record time tells EdgeGroupEdit whether to read the edge's group end
          // nodes now (true) or only when first undone (false).
          EdgeGroupEdit u = new EdgeGroupEdit( g, edge, er.isReconnected( edge ), er );
          addEdit( u );

          setActiveGraph( g );
          break;
        }

        case 8:
        {
          NodeList2 def = (NodeList2) ev.getValue();
          // An empty list is not recorded, since ParentChangeEdit reads the list's first node on
          // undo.
          if (def.isEmpty()) return;

          def.firstNode().getGraph();

          Node2 parent = (Node2) ev.getTarget();
          addEdit( new ParentChangeEdit(parent, def, er) );
          break;
        }
      }
    }


    /** Adds a new listener on the undo/redo manager.
     *  The 'activeGraph' property will be reported there.
     */
    public void addChangeListener(PropertyChangeListener cL)
    {
      propertyChanges.addPropertyChangeListener( cL );
    }

    public void removeChangeListener(PropertyChangeListener cL)
    {
      propertyChanges.removePropertyChangeListener( cL );
    }

    // a 'marker' needed to process UNDO/REDO actions, so that the
    // application knows what graph should be visible after the
    // operation is completed.
    public Graph getActiveGraph()
    {
      return activeGraph;
    }

    /**
     * Outside an executing edit it simply stores the graph. While an edit runs, the first graph
     * reported becomes pendingGraph and is applied by undo or redo afterwards.
     */
    public void setActiveGraph(Graph marker)
    {
      if (isExecuting())
      {
        if (pendingGraph == null)
        {
          pendingGraph = marker;
          return;
        }

        // pendingGraph != null - this means that multiple calls to this
        // method are done from the edits being undone/redone. multiple
        // change is not very good, since then it isn't clear which graph
        // should be made visible. the best idea would be to find a common
        // ancestor in the 'group tree' of graphs
        final EdgeReconnector er = (marker instanceof GraphView) ?
            ((GraphView) marker).getPaintContext() : null;

        pendingGraph = (er == null) ? pendingGraph : er.commonAncestor(
            pendingGraph, marker );

        return;
      }

      if (activeGraph == marker) return;
      activeGraph = marker;
    }

    /**
     * Depth-first walk of the group hierarchy: for each group node in g it recurses into that
     * node's subgraph before visiting g itself, so inner graphs are visited before their parents.
     * er must not be null.
     */
    private static void visitTree(Graph g, EdgeReconnector er, GraphVisitor visitor)
    {
      NodeCursor nCu = g.getNodeCursor();
      while (nCu.isValid())
      {
        Node2 node = nCu.node();
        if (er.isGroupNode( node ))
        {
          Graph pre = er.getSubgraph( node );
          UndoRedoManager.visitTree( pre, er, visitor );
        }

        nCu.next();
      }

      visitor.visit( g );
    }


    /** Adds a listener to this UndoRedoManager.
     *  The listener is notified of every edit that is recorded.
     */
    public void addEditListener(EditListener l)
    {
      editListeners.add( l );
    }

    public void removeEditListener(EditListener l)
    {
      editListeners.remove( l );
    }


    // ========================================================
    // PRIVATE MANAGEMENT
    protected void notifyListeners(UndoEdit e)
    {
      // Copying the listeners into an array first lets a listener add or remove listeners from
      // onEdit without disturbing the loop.
      if (editListeners.isEmpty()) return;

      final EditListener[] listeners = new EditListener[ editListeners.size() ];
      editListeners.toArray( listeners );
      for (int i = 0; i < listeners.length; i++)
      {
        listeners[i].onEdit( e );
      }
    }

    /**
     * Called after every history change so the Swing actions' enabled state matches canUndo and
     * canRedo.
     */
    private void updateActions()
    {
      undoAction.setEnabled( canUndo() );
      redoAction.setEnabled( canRedo() );
    }

    /**
     * Turns the collected edits into at most one history entry: one edit is pushed as it is, two
     * or more become a CompoundEdit, and with none nothing is pushed or notified.
     */
    private void collapseEdits(Graph g)
    {
      UndoEdit edit;
      if (edits.size() == 1)
      {
        edit = (UndoEdit) edits.getFirst();
      }

      else if (edits.size() > 1)
      {
        if (g != null)
        {
          // Only for multi-edit blocks with a known graph: the added first edit deactivates g on
          // undo and activates it on redo, the added last edit does the opposite.
          edits.addFirst( new GraphDeactivateEdit(g) );
          edits.addLast( new GraphActivateEdit(g) );
        }

        edit = new CompoundEdit( edits );
        // A fresh list, so later edits start a new block instead of adding to the compound edit
        // just built.
        this.edits = new CandidateList();
      }

      else return;

      history.push( edit );
      notifyListeners( edit );
      updateActions();
    }


    /**
     * Runs after each action so the editor's interactions reflect the restored graph; without an
     * owner nothing happens.
     */
    private void refreshView()
    {
      if (this.owner != null)
      {
        this.owner.getView().getModel().updateInteractions();
      }
    }


    public void setOwner(EditorContext2 ec)
    {
      this.owner = ec;
    }

    public EditorContext2 getOwner()
    {
      return owner;
    }








    // ========================================================
    // IMPLEMENTATION OF GraphView.StructureListener
    public void nodesChanged(GraphView view, NodeCursor nCu)
    {
      // Nothing is recorded when getLimit is 0. Without merging, RealizerStateEdit copies each
      // node's realizer now and puts copies back on undo.
      if (getLimit() == 0) return;

      // With merging, each node gets a fresh copy of its realizer installed in the view, and the
      // old realizer object is kept in a NodeRealizerEdit, so later changes land on the copy and
      // undo reinstalls the old object.
      if (merging)
      {
        if ( !nCu.isValid() ) return;

        final Node2 originalNode = nCu.node();
        while ( nCu.isValid() )
        {
          Node2 targetNode = nCu.node();
          NodeRealizer nR = view.getRealizer( nCu.node() );

          NodeRealizer modifiedR = nR.copy();
          view.setRealizer( targetNode, modifiedR );

          UndoEdit evt = new NodeRealizerEdit( nR, modifiedR, significant );
          addEdit( evt );

          nCu.next();
        }

        // move the cursor back to the element it started at
        nCu.toFirst();
        // Steps from the first element up to the node the cursor was on when called, so the caller
        // gets its cursor back where it was; the loop also stops at the end if that node is no
        // longer present.
        do
        {
          if ( !nCu.isValid() || nCu.node() == originalNode ) return;
          nCu.next();
        } while (true);
      }

      final RealizerStateEdit uE = new RealizerStateEdit( view, nCu, null, this.significant );
      addEdit( uE );
    }

    /**
     * Same as nodesChanged for edge realizers, using EdgeRealizerEdit and the edge cursor.
     */
    public void edgesChanged(GraphView view, EdgeCursor nCu)
    {
      if (getLimit() == 0) return;

      if (merging)
      {
        if ( !nCu.isValid() ) return;

        final Edge originalNode = nCu.edge();
        while ( nCu.isValid() )
        {
          Edge targetNode = nCu.edge();
          Overlay nR = view.getEdgeRealizer( nCu.edge() );

          Overlay modifiedR = nR.copy();
          view.setEdgeRealizer( targetNode, modifiedR );

          UndoEdit evt = new EdgeRealizerEdit( nR, modifiedR, significant );
          addEdit( evt );

          nCu.next();
        }

        // move the cursor back to the element it started at
        nCu.toFirst();
        do
        {
          if ( !nCu.isValid() || nCu.edge() == originalNode ) return;
          nCu.next();
        } while (true);
      }

      // The cursor is consumed while the edit copies the realizers, so it is left at its end.
      final RealizerStateEdit uE = new RealizerStateEdit( view, null, nCu, this.significant );
      addEdit( uE );
    }














    // ========================================================
    // EDIT COMMANDS - the concrete ops that can be undo/redo

    abstract static class AbstractEdit implements UndoEdit
    {
      /**
       * No edit here holds anything to release, so subclasses implement only undo and redo.
       */
      public void discard()
      {
        /* do nothing*/
      }
    }



    /**
     * Switches one edge between two realizer objects: first is the realizer before the change,
     * second the copy edgesChanged installed. When significant, the realizer being installed first
     * takes over the other's state, so the object changes but the current state stays.
     */
    private static class EdgeRealizerEdit extends AbstractEdit
    {
      private boolean significant;

      Overlay first,
               second;

      EdgeRealizerEdit(Overlay aR, Overlay bR, boolean significant)
      {
        this.significant = significant;
        this.first  = aR;
        this.second = bR;
      }

      public void undo()
      {
        Edge ob = second.getEdge();
        GraphView v = (GraphView) ob.getGraph();
        if (significant) first.setState( second.getState() );
        v.setEdgeRealizer( ob, first );
      }

      public void redo()
      {
        Edge ob = first.getEdge();
        GraphView v = (GraphView) ob.getGraph();
        if (significant) second.setState( first.getState() );
        v.setEdgeRealizer( ob, second );
      }
    }

    /**
     * Node counterpart of EdgeRealizerEdit; when significant, geometry rather than state is
     * carried over to the realizer being installed.
     */
    private static class NodeRealizerEdit extends AbstractEdit
    {
      private boolean significant;

      NodeRealizer first,
                   second;

      NodeRealizerEdit(NodeRealizer aR, NodeRealizer bR, boolean significant)
      {
        this.significant = significant;
        this.first  = aR;
        this.second = bR;
      }

      public void undo()
      {
        Node2 ob = second.getNode();
        GraphView v = (GraphView) ob.getGraph();
        if (significant) first.setGeometry( second.getGeometry() );
        v.setRealizer( ob, first );
      }

      public void redo()
      {
        Node2 ob = first.getNode();
        GraphView v = (GraphView) ob.getGraph();
        if (significant) second.setGeometry( first.getGeometry() );
        v.setRealizer( ob, second );
      }
    }



    /**
     * Snapshots copies of the realizers of every node and edge the cursors yield, keyed by element
     * in originals. Undo stores the installed realizers in modified and puts the copies back; redo
     * reinstalls those from modified. Both cursors are consumed by the constructor.
     */
    private static class RealizerStateEdit extends UndoRedoManager.AbstractEdit
    {
      private boolean significant;

      GraphView graph;

      Hashtable originals,
                modified;

      RealizerStateEdit(GraphView graph, NodeCursor nC, EdgeCursor eC,
                boolean significant)
      {
        super();

        this.significant = significant;
        this.graph = graph;

        // The table holds twice the element count: 3 nodes and 2 edges give 10 slots for 5
        // entries, under Hashtable's 0.75 load factor, so no rehash happens while filling.
        int estimated = ((nC == null) ? 0 : nC.size()) +
                        ((eC == null) ? 0 : eC.size());

        this.originals = new Hashtable( 2*estimated );
        if (nC != null)
        {
          while (nC.isValid())
          {
            final Node2 ak = nC.node();
            final NodeRealizer rk = graph.getRealizer( nC.node() );

            final NodeRealizer copy = rk.copy();
            originals.put( ak, copy );

            nC.next();
          }
        }

        if (eC != null)
        {
          while (eC.isValid())
          {
            final Edge ak = eC.edge();
            final Overlay rk = graph.getEdgeRealizer( eC.edge() );

            final Overlay copy = rk.copy();
            originals.put( ak, copy );

            eC.next();
          }
        }
      }

      public void undo()
      {
        // modified is created on the first undo; later undos overwrite its entries with the
        // realizers installed at that time.
        if (modified == null) modified = new Hashtable(
            originals.size() );

        Enumeration it = originals.keys();
        while (it.hasMoreElements())
        {
          Object k = it.nextElement();
          if (k instanceof Node2)
          {
            NodeRealizer nR = graph.getRealizer( (Node2) k );
            modified.put( k, nR );

            NodeRealizer oR = (NodeRealizer) originals.get( k );
            // When significant, the restored copy first takes the current geometry, so only the
            // realizer object is reverted.
            if (significant) oR.setGeometry( nR.getGeometry() );
            graph.setRealizer( (Node2) k, oR );
          }

          else if (k instanceof Edge)
          {
            Overlay eR = graph.getEdgeRealizer( (Edge) k );
            modified.put( k, eR );

            Overlay oR = (Overlay) originals.get( k );
            if (significant) oR.setState( eR.getState() );
            graph.setEdgeRealizer( (Edge) k, oR );
          }
        }
      }

      /**
       * Relies on undo having filled modified before the first redo.
       */
      public void redo()
      {
        Enumeration it = modified.keys();
        while (it.hasMoreElements())
        {
          Object k = it.nextElement();
          if (k instanceof Node2)
          {
            NodeRealizer nR = graph.getRealizer( (Node2) k );
            NodeRealizer oR = (NodeRealizer) modified.get( k );
            if (significant) oR.setGeometry( nR.getGeometry() );
            graph.setRealizer( (Node2) k, oR );
          }

          else if (k instanceof Edge)
          {
            Overlay eR = graph.getEdgeRealizer( (Edge) k );
            Overlay oR = (Overlay) modified.get( k );
            if (significant) oR.setState( eR.getState() );
            graph.setEdgeRealizer( (Edge) k, oR );
          }
        }
      }
    }






    /**
     * Keeps the node object so undo can remove it and redo insert the same node again.
     */
    private static class NodeAddedEdit extends AbstractEdit
    {
      Node2 port;
      Graph graph;

      NodeAddedEdit(Graph graph, Node2 newState)
      {
        this.port = newState;
        this.graph = graph;
      }

      public void undo()
      {
        graph.removeNode( port );
      }

      public void redo()
      {
        graph.addNode( port );
      }
    }

    /**
     * Undo puts the hidden node back into the graph; redo removes it again.
     */
    private static class NodeHiddenEdit extends AbstractEdit
    {
      Node2 port;
      Graph graph;

      NodeHiddenEdit(Graph graph, Node2 newState)
      {
        this.port = newState;
        this.graph = graph;
      }

      public void undo()
      {
        graph.addNode( port );
      }

      public void redo()
      {
        graph.removeNode( port );
      }
    }



    /**
     * Undo removes the added edge; redo inserts the same edge object again.
     */
    private static class EdgeAddedEdit extends AbstractEdit
    {
      Edge        node;
      Graph    graph;

      EdgeAddedEdit(Graph gR, Edge nR)
      {
        this.node = nR;
        this.graph = gR;
      }

      public void undo()
      {
        graph.removeEdge( node );
      }

      public void redo()
      {
        graph.addEdge( node );
      }
    }

    /**
     * Undo reinserts the removed node; redo removes it again.
     */
    private static class NodeRemovedEdit extends AbstractEdit
    {
      Node2 edge;
      Graph  graph;

      NodeRemovedEdit(Graph graph, Node2 node)
      {
        this.edge = node;
        this.graph = graph;
      }

      public void undo()
      {
        graph.addNode( edge );
      }

      public void redo()
      {
        graph.removeNode( edge );
      }
    }



    /**
     * Undo reinserts the removed edge; redo removes it again.
     */
    private static class EdgeRemovedEdit extends AbstractEdit
    {
      Edge        node;
      Graph    graph;

      EdgeRemovedEdit(Graph gR, Edge nR)
      {
        this.node = nR;
        this.graph = gR;
      }

      public void undo()
      {
        graph.addEdge( node );
      }

      public void redo()
      {
        graph.removeEdge( node );
      }
    }

    private static class ToggleEdgeEdit extends AbstractEdit
    {
      Edge        node;
      Graph    graph;

      ToggleEdgeEdit(Graph gR, Edge nR)
      {
        this.node = nR;
        this.graph = gR;
      }

      public void undo()
      {
        graph.toggleEdge( node );
      }

      public void redo()
      {
        graph.toggleEdge( node );
      }
    }

    /**
     * Undo puts the hidden edge back; redo removes it again.
     */
    private static class EdgeHiddenEdit extends AbstractEdit
    {
      Edge        node;
      Graph    graph;

      EdgeHiddenEdit(Graph gR, Edge nR)
      {
        this.node = nR;
        this.graph = gR;
      }

      public void undo()
      {
        graph.addEdge( node );
      }

      public void redo()
      {
        graph.removeEdge( node );
      }
    }



    /**
     * Stores the edge's end nodes as they are when the event is recorded. Example: stored ends A
     * and B, edge now running from C to D; undo sets A to B and stores C and D, and redo then sets
     * C to D again.
     */
    private static class EdgeReconnectedEdit extends AbstractEdit
    {
      Edge edge;
      Node2 source;
      Node2 target;
      Graph graph;

      EdgeReconnectedEdit(Graph graph, Edge edge)
      {
        this.graph = graph;
        this.edge = edge;
        this.source = edge.source();
        this.target = edge.target();
      }

      // swaps the stored end nodes with the current ones
      public void undo()
      {
        Node2 currentSource = edge.source();
        Node2 currentTarget = edge.target();
        graph.changeEdge( edge, source, target );
        source = currentSource;
        target = currentTarget;
      }

      public void redo()
      {
        undo();
      }
    }



    /**
     * Undo moves the nodes from the graph holding the first node into setReference and then
     * remembers that graph, so the next call moves them back; redo is that same swap. An empty
     * list is left untouched.
     */
    private static class NodesMovedEdit extends AbstractEdit
    {
      NodeList2 subgraph;
      Graph setReference;

      NodesMovedEdit(Graph graph, NodeList2 e)
      {
        this.setReference = graph;
        this.subgraph = e;
      }

      public void undo()
      {
        if (subgraph.size() > 0)
        {
          Graph rootNode = subgraph.firstNode().getGraph();
          rootNode.moveNodesInto( subgraph, setReference );


          setReference = rootNode;
        }
      }

      public void redo()
      {
        undo();
      }
    }



    /**
     * Saves or restores an edge's group end nodes through the reconnector. If the edge was
     * reconnected at record time, the ends are read now, undo restores them and redo reads them
     * again and clears the edge; otherwise undo reads the ends and clears the edge, and redo
     * restores them.
     */
    static class EdgeGroupEdit extends AbstractEdit
    {
      Graph graph;
      Edge node;
      boolean significant;

      Graph parentGraph;
      Node2 oldState,
               oldGroup;

      private final EdgeReconnector manager;


      public EdgeGroupEdit(Graph g, Edge edge,
                    boolean significant,
                    EdgeReconnector manager)
      {
        this.graph = g;
        this.node = edge;
        this.significant = significant;

        this.manager = manager;
        if (significant)
        {
          oldState = manager.getSourceNode( edge );
          oldGroup = manager.getTargetNode( edge );
        }
      }

      public void undo()
      {
        if (significant)
        {
          manager.restoreEdge( node, oldState, oldGroup );
        }

        else
        {
          oldState = manager.getSourceNode( node );
          oldGroup = manager.getTargetNode( node );
          manager.clearEdge( node );
        }
      }

      public void redo()
      {
        if (significant)
        {
          oldState = manager.getSourceNode( node );
          oldGroup = manager.getTargetNode( node );
          manager.clearEdge( node );
        }

        else manager.restoreEdge( node, oldState, oldGroup );
      }
    }





    /**
     * Replays one block's edits as a single history entry; undo steps through the list with
     * previous, redo with next.
     */
    private static class CompoundEdit extends AbstractEdit
    {
      CandidateList edits;      // list<UndoEdit>

      CompoundEdit(CandidateList edits)
      {
        this.edits = edits;
      }

      public void undo()
      {
        final ObjectCursor cursor = edits.cursor();
        for (cursor.reset(); cursor.isValid(); cursor.previous())
        {
          UndoEdit current = (UndoEdit) cursor.current();
          current.undo();
        }
      }

      public void redo()
      {
        final ObjectCursor cursor = edits.cursor();
        for (; cursor.isValid(); cursor.next())
        {
          UndoEdit current = (UndoEdit) cursor.current();
          current.redo();
        }
      }
    }



    /**
     * Swaps the parent of a node list: undo reads the current parent of the first node, sets node
     * as parent of every listed node and keeps the old parent, so redo repeats the swap. Needs a
     * non-empty list, which recordChange ensures.
     */
    static class ParentChangeEdit extends AbstractEdit
    {
      Node2 node;
      NodeList2 list;

      final EdgeReconnector reconnector;

      ParentChangeEdit(Node2 orphan, NodeList2 subList, EdgeReconnector reconnector)
      {
        this.node = orphan;
        this.list = subList;

        this.reconnector = reconnector;
      }

      public void undo()
      {
        Node2 parent = reconnector.parentNodeOf( list.firstNode() );

        reconnector.setParentNode( list, node );
        node = parent;
      }

      public void redo()
      {
        undo();
      }

    }


    /**
     * Records whether a node is detached, a group, or neither. Undo reads the current state before
     * reapplying the stored one and keeps the current state for next time, so redo is the same
     * swap. Example: stored ATTACHED with subgraph S, node now NONE; undo calls attachTo with S
     * and stores NONE, and redo then calls unlink.
     */
    static class GroupStateEdit extends AbstractEdit
    {
      byte state;
      Graph targetGraph;

      Node2 edge;
      private final EdgeReconnector manager;


      static final byte STATE_NONE = 0,
                        STATE_ATTACHED = 1,
                        STATE_DETACHED = 2;

      public GroupStateEdit(Node2 node, EdgeReconnector manager)
      {
        this.edge = node;
        this.manager = manager;

        refreshState();
        if (this.state == STATE_ATTACHED)
        {
          targetGraph = manager.getSubgraph( node );
        }
      }

      /**
       * Detachment is checked first, so a detached group node counts as DETACHED rather than
       * ATTACHED.
       */
      void refreshState()
      {
        if (manager.isDetached( edge ))
        {
          this.state = STATE_DETACHED;
          return;
        }

        if (manager.isGroupNode( edge ))
        {
          this.state = STATE_ATTACHED;
          return;
        }

        this.state = STATE_NONE;
      }

      public void undo()
      {
        final byte aState = this.state;

        refreshState();
        // The subgraph is read while the node is still a group, so a later swap back can reattach
        // it.
        if (this.state == STATE_ATTACHED)
        {
          targetGraph = manager.getSubgraph( edge );
        }

        if (aState == STATE_ATTACHED)
        {
          manager.attachTo( edge, targetGraph );
        }

        else if (aState == STATE_NONE)
        {
          manager.unlink( edge );
        }

        else if (aState == STATE_DETACHED)
        {
          manager.markDetached( edge );
        }
      }

      public void redo()
      {
        this.undo();
      }

    }


  /**
   * Swing action labelled Redo, disabled until updateActions enables it; runs redo and then
   * refreshes the editor view.
   */
  private final static class RedoAction extends AbstractAction
  {
    private final UndoRedoManager manager;

    RedoAction(UndoRedoManager manager)
    {
      super( "Redo" );
      this.manager = manager;

      setEnabled( false );
    }

    public void actionPerformed(ActionEvent e)
    {
      manager.redo();
      manager.refreshView();
    }
  }


  /**
   * Swing action labelled Undo, disabled until updateActions enables it; runs undo and then
   * refreshes the editor view.
   */
  private final static class UndoAction extends AbstractAction
  {
    private final UndoRedoManager manager;

    UndoAction(UndoRedoManager manager)
    {
      super( "Undo" );
      this.manager = manager;

      setEnabled( false );
    }

    public void actionPerformed(ActionEvent e)
    {
      manager.undo();
      manager.refreshView();
    }
  }


  /** Wraps the bounded history stack of undoable edits.
   */
  static class HistoryBuffer
  {
    /**
     * Backing stack; the constructor sets capacity 40, which setLimit and refreshLimit can change
     * later.
     */
    HistoryStack history = new HistoryStack();

    public HistoryBuffer()
    {
      history.setCapacity( 40 );
    }

    public void setCapacity(int capacity)
    {
      history.setCapacity( capacity );
    }

    public int getSize()
    {
      return history.getSize();
    }

    public void push(UndoEdit e)
    {
      history.push( e );
    }

    public boolean canUndo()
    {
      return history.hasUndo();
    }

    public boolean canRedo()
    {
      return history.hasRedo();
    }

    /**
     * Pops the newest undo entry and runs it; a null pop means nothing to undo and is ignored.
     */
    public void undoLast()
    {
      UndoEdit last = history.popUndo();
      if (last != null) last.undo();
    }

    /**
     * Pops the next redo entry and runs it; a null pop is ignored.
     */
    public void redoNext()
    {
      UndoEdit next = history.popRedo();
      if (next != null) next.redo();
    }

    public Object peek()
    {
      return history.peek();
    }

    public boolean contains(Object e)
    {
      return history.contains( e );
    }
  }


  /**
   * Callback for visitTree, invoked once per graph in the group hierarchy, children before
   * parents.
   */
  private static interface GraphVisitor
  {
    public void visit(Graph g);
  }


  /**
   * Gets each edit as it enters the history; the edits of a block arrive once, as the edit
   * collapseEdits pushes.
   */
  public static interface EditListener
  {
    public void onEdit(UndoEdit e);
  }


  /**
   * Added first in a multi-edit block's compound edit: undo deactivates the graph, redo activates
   * it.
   */
  private static class GraphDeactivateEdit extends AbstractEdit
  {
    private Graph graph;

    GraphDeactivateEdit(Graph graph)
    {
      this.graph = graph;
    }

    public void undo()
    {
      graph.deactivate();
    }

    public void redo()
    {
      graph.activate();
    }
  }


  /**
   * Added last in a multi-edit block's compound edit: undo activates the graph, redo deactivates
   * it.
   */
  private static class GraphActivateEdit extends AbstractEdit
  {
    private Graph graph;

    GraphActivateEdit(Graph graph)
    {
      this.graph = graph;
    }

    public void undo()
    {
      graph.activate();
    }

    public void redo()
    {
      graph.deactivate();
    }
  }
}
