package com.welneria.obf.diagram;

import com.welneria.obf.diagram.base.Edge;
import com.welneria.obf.diagram.base.Node2;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * This class brings interactive edge creation functionality to a component.
 * The interaction of this tool is as follows:
 * A drag starting on a node will result in an edge and its attached node
 * being created.
 */
public class EdgeCreator extends InteractionTool
{
  private Node2 hitNode;

  // flag denoting the availability of this tool
  private boolean armed = true;

  /* flag denoting the active state of this tool
   * viz. that there is currently an edge being created */
  private boolean creating = false;

  private boolean bendsAllowed = true;

  // some keys to cancel the process when pressed during drag with left mouse button
  private boolean pressed2 = false;
  private KeyListener keyListener;
  private int cancelKeyCode = KeyEvent.VK_ESCAPE;
  /**
   * The preview lives in its own graph, separate from the view model, and is cleared at the start
   * of every creation.
   */
  private PreviewGraph graph = new PreviewGraph();
  private Node2 endNode; 
  private Node2 startNode; 
  private Edge edge; 
  private boolean active2 = false;

  public EdgeCreator( EditorContext2 editor )
  {
    super( editor );
  }

  public EdgeCreator()
  {
  }

  public void onAttach()
  {
    armed = true;
  }

  /**
   * Specifies whether or not this tool should allow to create multiple
   * bends interactively by leftclicking at the desired target point.
   * Note that allowsBend(Node2, double, double) will be called to determine
   * if bend mode should be entered.
   * @see #allowsBend(Node2, double, double)
   */
  public void setBendsAllowed( boolean bendsAllowed )
  {
    this.bendsAllowed = bendsAllowed;
  }

  /**
   * Returns whether or not this tool allows to create multiple
   * bends interactively.
   */
  public boolean isBendsAllowed()
  {
    return bendsAllowed;
  }

  public void onLeftPress( double x, double y )
  {
    pressed2 = true;
    beginCreation(x, y, false);
  }

  public void onLeftPressAlt( double x, double y )
  {
    pressed2 = true;
    beginCreation(x, y, true);
  }

  /**
   * Only runs while armed; armed is cleared here and set again by cancel, so only one creation can
   * run at a time.
   */
  void beginCreation( double x, double y, boolean staticSource )
  {
    if( armed )
    {
      GraphView graph = getViewModel();
      hitNode = findCell(x,y).getNode();
      // no node hit, nothing to start from
      if (hitNode==null)
        return;

      // Hook: May reject the node as start target.
      if( !canStartAt(hitNode,x,y) )
      {
        onStartRejected( hitNode, x, y );
        return;
      }

      // attach a key listener that cancels the creation
      if( keyListener == null && cancelKeyCode >= 0 )
      {
        keyListener = new KeyListener()
        {
          public void keyTyped( KeyEvent evt )
          {
          }

          public void keyPressed( KeyEvent evt )
          {
          }

          public void keyReleased( KeyEvent evt )
          {
            // The listener removes itself on the first key release once creation is no longer
            // active.
            if( !pressed2 && active2 )
            {
              if( evt.getKeyCode() == cancelKeyCode )
                abortCreation();
           }

            if( !active2 )
            {
              // The listener is added to the canvas component but removed here from activeView
              // itself, which may be a different object.
              activeView.removeKeyListener( this );
              keyListener = null;
            }
          }
        };

        activeView.getCanvasComponentJ().addKeyListener( keyListener );
      }

      // (1) create the 'preview' edge and its source node
      this.graph.clear();
      activeView.addSelection(this.graph);
      setPreviewActive(true);
      // The source node is a copy of the hit node's realizer, so the preview leaves the real node
      // unchanged.
      startNode = this.graph.createNodeFromRealizer( cloneLabel( graph.getRealizer( hitNode ) ) );

      // (2) create a dummy node that is invisible and added to the same graph.
      endNode = this.graph.createNodeFromRealizer( createDummyNode(x,y) );

      edge = this.graph.createEdge(
          startNode,
          endNode,
          createRealizer() );
      creating = true;

      // The anchor state is set during creation and reset to 0 when creation finishes or is
      // aborted.
      graph.setAnchorType((byte)1);
      activeView.setAnchor(3);

      // (3) disable new edges until creation has finished
      armed = false;

      active2 = true;

      // (4) locate the source port at (x,y) in local coordinates
      if( staticSource )
      {
        NodeRealizer _hitNodeRealizer = this.graph.getRealizer( startNode );
        double localX = snapX( x ) - _hitNodeRealizer.getX();
        double localY = snapY( y ) - _hitNodeRealizer.getY();
        this.graph.getEdgeRealizer( edge ).getSourcePort().setLocation( localX, localY );
      }
    }
  }

  /**
   * Provides the NodeRealizer to be used for every newly created node that acts as an end point.
   *
   */
  protected NodeRealizer createLabel()
  {
    NodeRealizer realizer = getViewModel().getDefaultNodeRealizer().copy();
    // Labels are numbered one past the next label index, e.g. index 4 gives label 5.
    realizer.setLabelText( Integer.toString( getViewModel().getNextLabelIndex() + 1 ) );
    return realizer;
  }

  /**
   * Provides the EdgeRealizer to be used for every newly created edge.
   *
   */
  protected AbstractEdge createRealizer()
  {
    return getViewModel().getDefaultEdgeRealizer().getTemplate();
  }

  /**
   * Provides access to the <code>EdgeRealizer</code> that is used for
   * the newly created edge.
   * @throws IllegalStateException if the realizer has not yet been created.
   */
  protected AbstractEdge getEdgeRealizer()
  {
    // The node count is checked instead of the edge, so this passes as soon as a preview node
    // exists.
    if( graph == null || graph.getNodeCount() < 1 )
      throw new IllegalStateException( "EdgeRealizer not yet created!" );

    return graph.getEdgeRealizer( edge );
  }

  /**
   * Hook for the creation of visualizations of NodeRealizer.
   * This implementation creates a copy of the passed realizer.
   *
   */
  protected NodeRealizer cloneLabel( NodeRealizer realizer )
  {
    return realizer.copy();
  }

  /**
   * Creates a visual representation for the dummy node at the mouse position.
   * This visual is invisible. It will be removed when the end node is established.
   *
   */
  protected NodeRealizer createDummyNode( double x, double y )
  {
    // Setting the location before the center leaves the node centered on (x, y) whatever the
    // shape's size.
    DummyNode rlz = new DummyNode();

    rlz.setLocation(0,0);
    rlz.setCenter(x,y);
    rlz.setShapeType((byte)0);
    rlz.setVisible(false);

    return rlz;
  }

  /**
   * Provides access to the source <code>NodeRealizer</code> of the newly created edge.
   * @throws IllegalStateException if the edge and the target node have not yet been created.
   */
  protected NodeRealizer getSourceNode()
  {
    if( graph == null || graph.getNodeCount() < 1 )
      throw new IllegalStateException( "Edge not yet created!" );

    return graph.getRealizer( edge.getSource() );
  }

  /**
   * Provides access to the target <code>NodeRealizer</code> of the newly created edge.
   * @throws IllegalStateException if the edge and the target node have not yet been created.
   */
  protected NodeRealizer getTargetNode()
  {
    if( graph == null || graph.getNodeCount() < 1 )
      throw new IllegalStateException( "Edge not yet created!" );

    return graph.getRealizer( edge.getTarget() );
  }

  public void onRightReleaseDefault(double x, double y)
  {
    pressed2 = false;
    if( !active2 )
      return;

    GraphView graph = getViewModel();

    final AbstractEdge edge = this.graph.getEdgeRealizer( this.edge );
    final int count = edge.bendCount();
    // A right release removes the newest bend when the edge holds more bends than allowed; unless
    // ENABLED is set, creation then stays active.
    if( count > edge.getMaxBends() )
    {
      edge.removeBend( edge.getBend( count - 1 ) );
      activeView.refresh();
      if(!NodeRealizer.ENABLED)
         {
       return;
         }
    }
    abortCreation();
    setPreviewActive( false );
    graph.updateInteractions();
    cancel();
  }

  public void onLeftReleaseAlt( double x, double y )
  {
    pressed2 = false;
    placeAt(x, y, true);
  }

  public void onLeftRelease( double x, double y )
  {
    pressed2 = false;
    placeAt( x, y, false);
  }

  void placeAt(double x, double y, boolean staticTarget)
  {
    if (!active2)
    {
      return;
    }

    // snap to grid if desired
    double xPos = snapX(x);
    double yPos = snapY(y);

    GraphView graph = getViewModel();
    AbstractEdge edge=this.graph.getEdgeRealizer(this.edge);
    NodeRealizer labelRlz = createLabel();

    // The bend test uses the raw mouse coordinates, but the bend moves to the snapped ones.
    if (staticTarget && allowsBend(hitNode, x,y))
      {
      // Node shouldn't be created, instead the edge should
      // enter bend creation mode
      if(!bendsAllowed)
        {
        return;
        }
      else
        {
        // Continue creating the edge's bends.
        edge.moveLastBend(xPos, yPos);
        if(!NodeRealizer.ENABLED)
           {
       return;
           }
        }
      }

    labelRlz.setCenter(xPos, yPos);
    Node2 newNode=graph.createNodeFromRealizer(labelRlz);
    onNodeCreated(newNode);
    // The real edge reuses the preview edge's realizer and joins the originally hit node to the
    // new node.
    Edge newEdge=graph.createEdge(hitNode, newNode, edge);
    graph.setAnchorType((byte)0);
    activeView.setAnchor(0);
    // remove the temporary node and its edge
    activeView.removeNode(this.graph);
    onEdgeCreated(newEdge);
    setPreviewActive(false);
    graph.updateInteractions();
    cancel();
  }

  /**
   * A hook that may be used to disallow creation of arbitrary bends.
   */
  protected boolean allowsBend( Node2 hit, double x, double y)
  {
  return this.bendsAllowed;
  }

  public void moveEndNode( double x, double y )
  {
    if( !active2 )
      return;

    double xPos = snapX( x );
    double yPos = snapY( y );

      // Moving the invisible end node drags the loose end of the preview edge along.
      graph.getRealizer( endNode ).setCenter( xPos, yPos );
      onBendMoved( xPos, yPos );
      activeView.refresh();
  }

  public void onMove(double x, double y)
  {
    moveEndNode(x,y);
  }

  /**
   * Returns the tool to its idle, armed state; both finishing and aborting end here.
   */
  public void cancel()
  {
    if( keyListener != null )
    {
      activeView.getCanvasComponentJ().removeKeyListener( keyListener );
      keyListener = null;
    }
    active2 = false;
    armed = true;
    super.cancel();
  }

  protected void onBendMoved( double x, double y )
  {
  }

  protected void onEdgeCreated( Edge edge2 )
  {
  }

  protected void onNodeCreated( Node2 node )
  {
  }

  protected void abortCreation()
  {
    // The preview graph is cleared before removal, so nothing from the aborted edge is left in it.
    graph.clear();
    creating = false;
    if( keyListener != null )
    {
      activeView.getCanvasComponentJ().removeKeyListener( keyListener );
      keyListener = null;
    }
    // reset the state of the anchor
    getViewModel().setAnchorType((byte)0);
    this.activeView.setAnchor(0);
    activeView.removeNode(graph);
    activeView.refresh();
  setPreviewActive(false);
    cancel();
  }

  /**
   * This method may be used to decide whether creation of an edge starting at the specified node
   * at the specified location should be aborted.
   * This implementation always returns true.
   *
   */
  protected boolean canStartAt( Node2 startNode, double x, double y )
  {
    return true;
  }

  /**
   * This callback method will be invoked when edge creation was not started, because
   * the method <code>canStartAt(Node2, double, double)</code> returned false.
   * @see #canStartAt(Node2, double, double)
   */
  protected void onStartRejected( Node2 startNode, double x, double y )
  {
  }

  // (OPTIONAL) GET/SET METHODS

  /**
   * Returns the key code that is responsible for canceling the creation of an edge
   * on releasing this key while in dragging state.
   * @see KeyEvent#getKeyCode()
   */
  public int getCancelKeyCode()
  {
    return cancelKeyCode;
  }

  /**
   * Sets the key code that is responsible for canceling the creation of an edge
   * on releasing this key while in dragging state.
   * @see KeyEvent
   */
  public void setCancelKeyCode( int cancelKeyCode )
  {
    this.cancelKeyCode = cancelKeyCode;
  }

  public void stopEditing() throws UnsupportedOperationException
  {
    if(isEditing())
    {
      abortCreation();
    }
  }

  static class PreviewGraph extends GraphView implements Drawable
  {
  public void draw( Graphics2D gfx )
    {
      getEdgeRealizer(getEdge()).paint(gfx);
    getRealizer(getNode()).paintBehind(gfx);
    }

  public Rectangle getBounds()
    {
      return getGraphBounds();
    }
  }
}
