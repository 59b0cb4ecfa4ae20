/*
 * Holds the selected nodes or edges of the model graph in one set, with the item type fixed at
 * construction; operations for the other type do nothing or return an empty iterator or false. The
 * selection can follow the model graph's own selection through the PendingEventTimer registered by
 * attach, or follow presses through the DragPointTimer tool. Both apply their change after the
 * delay and call runEdit, which hands the set to the subclass's updateSelection.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.Node3;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps a set of selected items of one type (nodes or edges) of the model
 * graph and can follow the selection changes of the model graph.
 */
public abstract class SelectionMode extends AbstractGraphEditor {

  SelectionListener handler;
  boolean replaceSelection;
  /**
   * Delay in milliseconds for both timers, 100 by default; it is read only when a timer is
   * created, so set it before attach or createMotionTask.
   */
  int delay;
  /**
   * Holds items of only one type, because every mutator checks type first.
   */
  final Set selected;
  final byte type;

  /**
   * The item type to denote that this Selection Mode handles nodes.
   */
  public static final byte NODE_TYPE = 1;

  /**
   * The item type to denote that this Selection Mode handles edges.
   */
  public static final byte EDGE_TYPE = 2;

  protected SelectionMode( byte _type) {
    // Any value other than 1 or 2 is rejected, so the later type checks only ever see these two.
    switch (_type) {
      case NODE_TYPE:
      case EDGE_TYPE:
        this.type = _type;
        break;

      default:
        throw new IllegalArgumentException( ("Unsupported type: " + _type));
    }

    this.delay = 100;
    this.selected = new HashSet();
  }

  public byte getType() {
    return type;
  }

  public boolean isReplaceSelection() {
    return replaceSelection;
  }

  public void setReplaceSelection( boolean e) {
    this.replaceSelection = e;
  }

  public int getDelay() {
    return delay;
  }

  public void setDelay( int delay) {
    this.delay = delay;
  }

  public void selectEdge( Edge e) {
    if (EDGE_TYPE != type) {
      return;
    }

    // Throws IllegalArgumentException for null or for an edge of another graph; the null test runs
    // first, so getGraph is never called on null.
    if (e == null || (e.getGraph() != getModelGraph())) {
      if (e == null) {
        throw new IllegalArgumentException( "null");
      }

      throw new IllegalArgumentException( "edge not in model graph");
    }

    // In replace mode each select drops the previous set, so at most one item stays selected.
    if (replaceSelection) {
      selected.clear();
    }

    selected.add( e);
  }

  public void deselectEdge( Edge e) {
    if (EDGE_TYPE != type) {
      return;
    }

    selected.remove( e);
  }

  public boolean isEdgeSelected( Edge e) {
    return EDGE_TYPE == type && selected.contains( e);
  }

  public void clearEdges() {
    if (EDGE_TYPE != type) {
      return;
    }

    selected.clear();
  }

  public Iterator edgeIterator() {
    if (EDGE_TYPE != type) {
      return Collections.EMPTY_LIST.iterator();
    }

    // A read-only view of the live set, not a copy; changing the selection while iterating can
    // make the iterator throw ConcurrentModificationException.
    return Collections.unmodifiableCollection( selected).iterator();
  }

  public void selectNode( Node3 n) {
    if (NODE_TYPE != type) {
      return;
    }

    if (n == null || (n.getGraph() != getModelGraph())) {
      if (n == null) {
        throw new IllegalArgumentException( "null");
      }

      throw new IllegalArgumentException( "node not in model graph");
    }

    if (replaceSelection) {
      selected.clear();
    }

    selected.add( n);
  }

  public void deselectNode( Node3 n) {
    if (NODE_TYPE != type) {
      return;
    }

    selected.remove( n);
  }

  public boolean isNodeSelected( Node3 n) {
    return NODE_TYPE == type && selected.contains( n);
  }

  public void clearNodes() {
    if (NODE_TYPE != type) {
      return;
    }

    selected.clear();
  }

  public Iterator nodeIterator() {
    if (NODE_TYPE != type) {
      return Collections.EMPTY_LIST.iterator();
    }

    return Collections.unmodifiableCollection( selected).iterator();
  }

  public void attach() {
    // The handler is created once and kept, so attaching again after detach registers the same
    // timer and keeps its delay.
    if (handler == null) {
      handler = createHandler();
    }

    getModelGraph().addNodeListener( handler);
  }

  public void detach() {
    if (handler != null) {
      getModelGraph().removeNodeListener( handler);
    }
  }

  protected SelectionListener createHandler() {
    return new PendingEventTimer( this);
  }

  /**
   * Each call builds a new DragPointTimer with its own timer and its own stored point.
   */
  public AbstractTool2 createMotionTask() {
    return new DragPointTimer( this);
  }
}
