package app.layout3;

import app.linked.Edge;
import app.linked.Node3;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * An interactive tool for creating edges in a graph.
 * <p>
 * An edge creation begins with a mouse press on a source node. While the mouse
 * moves, a preview edge follows the pointer. A release reported as a click adds
 * a bend if {@link #acceptsTarget} allows it; any other release creates a new
 * target node and the edge. The cancel key aborts the creation.
 * </p>
 */
public class EdgeCreator extends AbstractTool2 {

  private Node3 pressedNode;
  private boolean ready = true;
  private boolean active = false;
  private boolean enabled = true;
  private boolean pressed = false;
  private KeyListener keyListener;
  private int cancelKeyCode = KeyEvent.VK_ESCAPE;

  private EdgePreview previewRealizer = new EdgePreview();
  private Node3 targetNode, sourceNode;
  private Edge edge;
  private boolean started = false;


  public EdgeCreator(Canvas2 canvas) {
    super(canvas);
  }


  public EdgeCreator() {
    super();
  }


  public void markReady() {
    ready = true;
  }


  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  

  public boolean getEnabled() {
    return enabled;
  }
  

  public void press(double x, double y) {
    pressed = true;
    beginEdge(x, y, false);
  }


  public void pressWithOffset(double x, double y) {
    pressed = true;
    beginEdge(x, y, true);
  }


  /**
   * Does nothing unless ready. A press on empty space or on a node that isValidStart rejects does
   * not start a creation. ready stays false until reset or markReady.
   */
  void beginEdge(double x, double y, boolean setOffset) {
    if (ready) {
      Graph current = getGraph();

      pressedNode = hitTestAt(x, y).getNode();
      if (pressedNode == null) {
        return;
      }
      if (!isValidStart(pressedNode, x, y)) {
        onInvalidStart(pressedNode, x, y);
        return;
      }

      // A negative cancel key code means no key listener is installed, so the cancel key does
      // nothing.
      if (keyListener == null && cancelKeyCode >= 0) {
        canvas.getComponent().addKeyListener(keyListener = new EdgeCreatorKeyListener(this));
      }

      previewRealizer.clear();
      canvas.addPainter((Boundable) previewRealizer);
      setBusy(true);
      // The preview works on a copy of the source realizer and a zero-size invisible point, so the
      // real graph is not changed until finishEdge.
      sourceNode = previewRealizer.addNode(copyRealizer(current.getNodeRealizer(pressedNode)));
      targetNode = previewRealizer.addNode(createPointRealizer(x, y));
      edge = previewRealizer.createEdge(sourceNode, targetNode, createEdgeRealizer());
      active = true;
      current.setType((byte) 1);
      canvas.setMode(3);
      ready = false;
      started = true;
      // Moves the handle to the press point, measured from the source center in world units.
      // Example: a press at (120,80) with the center at (100,100) gives the offset (20,-20).
      if (setOffset) {
        DiagramNode sourceRlzr = previewRealizer.getNodeRealizer(sourceNode);
        double xOffset = toWorldX(x) - sourceRlzr.getCenterX();
        double yOffset = toWorldY(y) - sourceRlzr.getCenterY();
        EdgeRealizer edgeRlzr = previewRealizer.getEdgeRealizer(edge);
        edgeRlzr.getHandle().moveTo(xOffset, yOffset);
      }
    }
  }


  /**
   * Override to create a labeled node realizer appropriate for your graph model.
   */
  protected DiagramNode createLabeledRealizer() {
    DiagramNode rlzr = getGraph().getNodeFactory().createRealizer();

    // The label is the node count plus one. Example: a graph with 4 nodes gives "5".
    rlzr.setText(Integer.toString(getGraph().getNodeCount() + 1));
    return rlzr;
  }


  /**
   * Override to create the edge realizer of the appropriate type for your graph.
   */
  protected EdgeRealizer createEdgeRealizer() {
    return getGraph().getEdgeFactory().createRealizer();
  }
  

  /**
   * Returns the edge realizer used by the edge creator.
   * @return The edge realizer created by calling createEdgeRealizer().
   * @throws IllegalStateException if the edge has not been created
   */
  protected EdgeRealizer getEdgeRealizer() {
    if (previewRealizer == null || previewRealizer.getEdgeCount() < 1)
      throw new IllegalStateException("EdgeRealizer not yet created!");
    return previewRealizer.getEdgeRealizer(edge);
  }


  /**
   * Override to create a copy of the source node realizer appropriate for your graph model.
   * The default implementation returns <code>realizer.duplicate()</code>
   * @see DiagramNode#duplicate
   * @return A new node realizer.
   */
  protected DiagramNode copyRealizer(DiagramNode realizer) {
    return realizer.duplicate();
  }


  /**
   * Creates a node realizer representing the target point.
   * By default the new realizer is invisible and has no size.
   * @return The new node realizer.
   */
  protected DiagramNode createPointRealizer(double x, double y) {
    ProxyNode result = new ProxyNode();

    result.setSize(0.0, 0.0);
    result.setCenter(x, y);
    result.setType((byte) 0);
    result.setVisible(false);
    return result;
  }


  /**
   * Returns the source node realizer.
   * @return The source node realizer.
   * @throws IllegalStateException if the edge has not been created yet
   */
  protected DiagramNode getSourceNodeRealizer() {
    if (previewRealizer == null || previewRealizer.getEdgeCount() < 1)
      throw new IllegalStateException("Edge not yet created!");
    return previewRealizer.getNodeRealizer(edge.getSource());
  }


  /**
   * Returns the target node realizer.
   * @return The target node realizer.
   * @throws IllegalStateException if the edge has not been created yet
   */
  protected DiagramNode getTargetNodeRealizer() {
    if (previewRealizer == null || previewRealizer.getEdgeCount() < 1)
      throw new IllegalStateException("Edge not yet created!");
    return previewRealizer.getNodeRealizer(edge.getTarget());
  }


  /**
   * If the bend count is over the limit, the last bend is removed and the creation goes on.
   * Otherwise the creation is cancelled.
   */
  public void onRelease(double x, double y) {
    pressed = false;
    if (!started) {
      return;
    }
    Graph current = getGraph();
    EdgeRealizer edgeRlzr = previewRealizer.getEdgeRealizer(edge);
    int count = edgeRlzr.getBendCount();

    if (count > edgeRlzr.getBendLimit()) {
      Bend last = edgeRlzr.getBend(count - 1);

      edgeRlzr.removeBend(last);
      canvas.updateView();
      if (!DiagramNode.debugFlag) {
        return;
      }
    }
    cancel();
    setBusy(false);
    current.updateLabels();
    reset();
  }


  public void releaseWithClick(double x, double y) {
    pressed = false;
    finishEdge(x, y, true);
  }

    
  public void releaseWithoutClick(double x, double y) {
    pressed = false;
    finishEdge(x, y, false);
  }


  /**
   * Completes the edge creation.
   * 
   */
  void finishEdge(double x, double y, boolean isClick) {
    if (!started) {
      return;
    }
    double worldX = toWorldX(x);
    double worldY = toWorldY(y);

    Graph current = getGraph();
    EdgeRealizer edgeRlzr = previewRealizer.getEdgeRealizer(edge);
    DiagramNode realizer = createLabeledRealizer();

    // An accepted click adds a bend at the release point and returns with the creation still
    // running. Any other release turns the point into a new node and ends the creation.
    if (isClick && acceptsTarget(pressedNode, x, y)) {
      if (!enabled)
        return;
      // adding a bend
      edgeRlzr.addBend(worldX, worldY);
      if (!DiagramNode.debugFlag) {
        return;
      }
    }
    realizer.setCenter(worldX, worldY);
    Node3 target = current.addNode(realizer);

    onTargetChosen(target);
    // The real edge reuses the preview's edge realizer, so bends added during the drag are kept.
    Edge newEdge = current.createEdge(pressedNode, target, edgeRlzr);
    current.setType((byte) 0);
    canvas.setMode(0);
    canvas.removePainter(previewRealizer);
    onEdgeCreated(newEdge);
    setBusy(false);
    current.updateLabels();
    reset();
  }


  protected boolean acceptsTarget(Node3 target, double x, double y) {
    return enabled;
  }
  

  /**
   * x and y come in as view coordinates. onDragged gets them in world coordinates.
   */
  public void dragTo(double x, double y) {
    if (!started) {
      return;
    }
    x = toWorldX(x);
    y = toWorldY(y);
    previewRealizer.getNodeRealizer(targetNode).setCenter(x, y);
    onDragged(x, y);
    canvas.updateView();
  }


  public void onMove(double x, double y) {
    dragTo(x, y);
  }
  

  /**
   * Clears started and sets ready, so the next press can begin a new edge.
   */
  public void reset() {
    if (keyListener != null) {
      canvas.getComponent().removeKeyListener(keyListener);
      keyListener = null;
    }
    started = false;
    ready = true;
    super.reset();
  }


  /**
   * Called while the target point is dragged.
   * @param x The x coordinate of the target point in world coordinates.
   * @param y The y coordinate of the target point in world coordinates.
   */
  protected void onDragged(double x, double y) {
  }


  /**
   * Override to manipulate the newly created edge.
   * @param edge The new edge.
   */
  protected void onEdgeCreated(Edge edge) {
  }


  /**
   * Override to manipulate the newly created target node.
   * @param target The target node.
   */
  protected void onTargetChosen(Node3 target) {
  }


  /**
   * Cancels the edge creation.
   * Edge creation can be canceled in two ways:
   * <ul>
   * <li>when the user presses the cancel key while creating an edge.</li>
   * <li>by calling this method.</li>
   * </ul>
   */
  protected void cancel() {
    previewRealizer.clear();
    active = false;
    if (keyListener != null) {
      canvas.getComponent().removeKeyListener(keyListener);
      keyListener = null;
    }
    getGraph().setType((byte) 0);
    canvas.setMode(0);
    canvas.removePainter(previewRealizer);
    canvas.updateView();
    setBusy(false);
    reset();
  }

  
  /**
   * Tests whether a new edge can start at the given node.
   * @param top The node hit by the mouse press.
   * @return <code>true</code> if the node is a valid source for a new edge
   */
  protected boolean isValidStart(Node3 top, double x, double y) {
    return true;
  }
  

  /**
   * Called by {@link #beginEdge(double,double,boolean)} when the new edge cannot start on the
   * given node.
   * 
   */
  protected void onInvalidStart(Node3 top, double x, double y) {
  }
  

  /**
   * Returns the key code used to interrupt an interactive edge creation.
   * @return the key code
   */
  public int getCancelKeyCode() {
    return this.cancelKeyCode;
  }


  /**
   * Sets the key code which will cancel an edge creation.
   * The default is VK_ESCAPE.
   * The Canvas needs focus (usually the user clicks on the canvas to begin
   * the interactive editing) for this shortcut to be available.
   * @param cancelKeyCode One of the extended key codes defined in {@link java.awt.event.KeyEvent}.
   */
  public void setCancelKeyCode(int cancelKeyCode) {
    this.cancelKeyCode = cancelKeyCode;
  }


  public void cancelIfActive() throws UnsupportedOperationException {
    if (isActive())
      cancel();
  }

  static boolean isPressed(EdgeCreator ec) {
    return ec.pressed;
  }
  
  static boolean isStarted(EdgeCreator ec) {
    return ec.started;
  }
  
  static int keyOf(EdgeCreator ec) {
    return ec.cancelKeyCode;
  }
  
  static KeyListener assignKeyListener(EdgeCreator ec, KeyListener kl) {
    return ec.keyListener = kl;
  }
}
