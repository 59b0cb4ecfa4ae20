/*
 * Implements drag and drop of node and edge templates onto a graph canvas. A drag wraps the
 * dragged node or edge in a Transferable whose serializable payload holds only a string id. The id
 * maps, through a weak-reference table in this instance, back to the object, and the drop side
 * resolves it with nodeFromTransferable or edgeFromTransferable. install puts one multiplexing
 * DropTarget on each canvas, stored as a client property; it routes every drag event to the
 * listener registered for the first matching flavor and keeps that listener in activeListener
 * until a drop. The node listener previews a copy of the node and may snap it, after which
 * placeNode creates the real node; the edge listener highlights a start node, and dropEdge replays
 * mouse events to begin creating an edge.
 */
package com.welneria.obf.B.I;

import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.B.I.layout.InsetsBounded;
import com.welneria.obf.B.I.layout.LockableNode;
import com.welneria.obf.B.I.layout.NodeStyleFactory;
import com.welneria.obf.B.I.layout.SizedBox;
import com.welneria.obf.B.I.layout.StyleNode;
import com.welneria.obf.B.core.Node;
import com.welneria.obf.B.core.NodeList2;
import com.welneria.obf.B.geom.Point2;
import com.welneria.obf.B.util.DataFactory;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;

public class h {
   /**
    * Client property key for the multiplexer. install and uninstall repeat the same literal rather
    * than using this constant, so the three places must stay equal or getMultiplexer will not find
    * the stored instance.
    */
   private static final String MULTIPLEXER_KEY = "com.yworks.DropSupport.Multiplexer";
   /**
    * True when the os.name property starts with "mac os", ignoring case. Only then, and only when
    * the platform supports drag images, do the start methods pass dragImage and dragOffset.
    */
   static boolean macOs = System.getProperty("os.name").toLowerCase().startsWith("mac os");
   /**
    * A 1x1 image of type 2, which is BufferedImage.TYPE_INT_ARGB, used as the drag image in the
    * macOS branch, with the zero offset below.
    */
   static BufferedImage dragImage = new BufferedImage(1, 1, 2);
   static Point dragOffset = new Point(0, 0);
   /**
    * Maps payload id strings to WeakReference objects holding the dragged node or edge. A lookup
    * yields null once the referent has been collected.
    */
   private HashMap payloads = new HashMap();
   /**
    * Counter for payload ids. It is post-incremented, so the first id handed out is "0", then "1",
    * and so on.
    */
   private long nextPayloadId;
   /**
    * The node or edge passed to the most recent startNodeDrag or startEdgeDrag. It serves as the
    * fallback result when the transferable is null or cannot be read.
    */
   Object currentSource;
   /**
    * Snap helper used while insertOnDrop is on. The default one is created with guides hidden.
    */
   private SnapController delegate;
   boolean insertOnDrop;
   boolean moveOnDrag;
   boolean reparentOnDrop;
   /**
    * Listener that receives all multiplexed drag events. It is set either by startDrag or by the
    * multiplexer's dragEnter, and it is cleared only after a drop that reached a listener.
    */
   DropTargetListener activeListener;
   /**
    * Reflective handle to DropTargetDragEvent.getTransferable. It stays null when the static
    * lookup fails, and getDragTransferable then returns null.
    */
   static final Method getTransferableMethod;
   private static final DataFlavor nodeFlavor;
   private static final DataFlavor edgeFlavor;
   private static final DataFlavor dataFlavor;
   /**
    * Lazily filled class caches, set the first time loadClass resolves each name in the static
    * initializer.
    */
   static Class dropTargetDragEventClass;
   static Class nodePayloadClass;
   static Class edgePayloadClass;
   static Class dataPayloadClass;

   /**
    * Defaults: moveOnDrag is on, while insertOnDrop and reparentOnDrop stay false. The snap
    * controller starts with guides hidden.
    */
   public h() {
      this.moveOnDrag = true;
      this.delegate = new SnapController(null);
      this.delegate.setShowGuides(false);
   }

   /**
    * Registering the node and edge listeners also installs the multiplexer on the view's canvas if
    * it is missing.
    */
   public h(GraphComponent view) {
      this();
      this.registerListeners(view);
   }

   /**
    * Makes the caller's listener the active one, so the multiplexer's dragEnter skips its flavor
    * lookup. The payload is a fresh _B whose id is left unset. The macOS drag-image branch returns
    * early unless NodeRealizer.alternatePath is set.
    */
   public void startDrag(DragSource ds, DropTargetListener activeListener, DragGestureEvent e, Cursor cursors) {
      this.activeListener = activeListener;
      if (macOs && DragSource.isDragImageSupported()) {
         ds.startDrag(e, cursors, dragImage, dragOffset, new DataTransferable(new _B()), new HClosure(this));
         if (!NodeRealizer.alternatePath) {
            return;
         }
      }

      ds.startDrag(e, cursors, new DataTransferable(new _B()), new HClosure2(this));
   }

   /**
    * Records the node as currentSource before starting. Each branch builds its own transferable,
    * and each call registers a new payload id. If both branches run, two ids are registered.
    */
   public void startNodeDrag(DragSource ds, final NodeRealizer node, DragGestureEvent e, Cursor cursors) {
      currentSource = node;
      if (macOs && DragSource.isDragImageSupported()) {
         ds.startDrag(e, cursors, dragImage, dragOffset, this.createNodeTransferable(node), new HClosure3(this, node));
         if (!NodeRealizer.alternatePath) {
            return;
         }
      }

      ds.startDrag(e, cursors, this.createNodeTransferable(node), new HClosure4(this, node));
   }

   /**
    * Same flow as startNodeDrag, but for an edge, using the edge flavor and its own payload.
    */
   public void startEdgeDrag(DragSource ds, final AbstractEdge edge, DragGestureEvent e, Cursor cursors) {
      currentSource = edge;
      if (macOs && DragSource.isDragImageSupported()) {
         ds.startDrag(e, cursors, dragImage, dragOffset, this.createEdgeTransferable(edge), new HClosure5(this, edge));
         if (!NodeRealizer.alternatePath) {
            return;
         }
      }

      ds.startDrag(e, cursors, this.createEdgeTransferable(edge), new HClosure6(this, edge));
   }

   public boolean getInsertOnDrop() {
      return this.insertOnDrop;
   }

   public void setInsertOnDrop(boolean insertOnDrop) {
      this.insertOnDrop = insertOnDrop;
   }

   public boolean getMoveOnDrag() {
      return this.moveOnDrag;
   }

   public void setMoveOnDrag(boolean moveOnDrag) {
      this.moveOnDrag = moveOnDrag;
   }

   public boolean getReparentOnDrop() {
      return this.reparentOnDrop;
   }

   public void setReparentOnDrop(boolean reparentOnDrop) {
      this.reparentOnDrop = reparentOnDrop;
   }

   public SnapController getDelegate() {
      return this.delegate;
   }

   public void setDelegate(SnapController delegate) {
      this.delegate = delegate;
   }

   /**
    * Returns currentSource when it is a NodeRealizer and the transferable is null or unreadable.
    * An unsupported flavor, an I/O failure or any RuntimeException all fall back to it; an unknown
    * id makes the map return null and throws a NullPointerException, which is also caught. A known
    * id whose weak referent was collected yields null, not the fallback.
    */
   NodeRealizer nodeFromTransferable(Transferable t) {
      NodeRealizer result = null;
      if (this.currentSource instanceof NodeRealizer) {
         result = (NodeRealizer)this.currentSource;
      }

      if (t == null) {
         return result;
      } else {
         try {
            _E payload = (_E)t.getTransferData(nodeFlavor);
            return (NodeRealizer)((WeakReference)this.payloads.get(payload.id)).get();
         } catch (UnsupportedFlavorException e) {
            return result;
         } catch (IOException e) {
            return result;
         } catch (RuntimeException e) {
            return result;
         }
      }
   }

   /**
    * Edge counterpart of nodeFromTransferable. It uses the same fallback rules, with currentSource
    * taken only when it is an AbstractEdge.
    */
   AbstractEdge edgeFromTransferable(Transferable t) {
      AbstractEdge result = null;
      if (this.currentSource instanceof AbstractEdge) {
         result = (AbstractEdge)this.currentSource;
      }

      if (t == null) {
         return result;
      } else {
         try {
            _C payload = (_C)t.getTransferData(edgeFlavor);
            return (AbstractEdge)((WeakReference)this.payloads.get(payload.id)).get();
         } catch (UnsupportedFlavorException e) {
            return result;
         } catch (IOException e) {
            return result;
         } catch (RuntimeException e) {
            return result;
         }
      }
   }

   /**
    * Does nothing if the canvas already holds a multiplexer. Constructing a DropTarget with a
    * component sets it as that component's drop target, so the new object needs no further
    * reference.
    */
   public void install(GraphComponent view) {
      JComponent canvasComponent = view.getCanvasComponentJ();
      if (this.getMultiplexer(canvasComponent) == null) {
         DropListenerMultiplexer mux = new DropListenerMultiplexer();
         new MultiplexerDropTarget(canvasComponent, mux);
         canvasComponent.putClientProperty("com.yworks.DropSupport.Multiplexer", mux);
      }

   }

   /**
    * Clears all flavor listeners and the client property. The canvas drop target is removed only
    * if it is still a MultiplexerDropTarget, so a drop target set by other code is left in place.
    */
   public void uninstall(GraphComponent view) {
      JComponent canvasComponent = view.getCanvasComponentJ();
      DropListenerMultiplexer mux = this.getMultiplexer(canvasComponent);
      if (mux != null) {
         mux.clearListeners();
         canvasComponent.putClientProperty("com.yworks.DropSupport.Multiplexer", (Object)null);
         if (canvasComponent.getDropTarget() instanceof MultiplexerDropTarget) {
            canvasComponent.setDropTarget((DropTarget)null);
         }
      }

   }

   /**
    * Each call creates new listener objects. The multiplexer keys listeners by flavor, so the new
    * ones replace any earlier node and edge listeners on that canvas.
    */
   public void registerListeners(GraphComponent view) {
      this.setFlavorListener(view, nodeFlavor, new NodeDropListener(view));
      this.setFlavorListener(view, edgeFlavor, new EdgeDropListener(view));
   }

   public void unregisterListeners(GraphComponent view) {
      this.setFlavorListener(view, nodeFlavor, (DropTargetListener)null);
      this.setFlavorListener(view, edgeFlavor, (DropTargetListener)null);
   }

   /**
    * A null listener removes the entry for the flavor. Installation happens lazily, and only when
    * adding a non-null listener, so removing from a canvas that has no multiplexer does nothing.
    */
   public void setFlavorListener(GraphComponent view, DataFlavor flavor, DropTargetListener l) {
      JComponent canvasComponent = view.getCanvasComponentJ();
      DropListenerMultiplexer mux = this.getMultiplexer(canvasComponent);
      if (mux == null && l != null) {
         this.install(view);
         mux = this.getMultiplexer(canvasComponent);
      }

      if (mux != null) {
         mux.addListener(flavor, l);
      }

   }

   public void removeFlavorListener(GraphComponent view, DataFlavor flavor) {
      this.setFlavorListener(view, flavor, (DropTargetListener)null);
   }

   private DropListenerMultiplexer getMultiplexer(JComponent c) {
      return (DropListenerMultiplexer)c.getClientProperty("com.yworks.DropSupport.Multiplexer");
   }

   /**
    * Integer rectangle around the node with a 10-unit margin on every side. For minX 5.5 and width
    * 20: xmin = floor(5.5) - 10 = -5, xmax = ceil(25.5) + 10 = 36, giving width 41.
    */
   protected Rectangle nodeBounds(NodeRealizer realizer) {
      double nx = realizer.getMinX();
      double ny = realizer.getMinY();
      int mXmin = (int)Math.floor(nx) - 10;
      int mXmax = (int)Math.ceil(nx + realizer.getWidth()) + 10;
      int mYmin = (int)Math.floor(ny) - 10;
      int mYmax = (int)Math.ceil(ny + realizer.getHeight()) + 10;
      return new Rectangle(mXmin, mYmin, mXmax - mXmin, mYmax - mYmin);
   }

   protected void paintNode(Graphics2D gfx, NodeRealizer realizer) {
      EdgeCreationMode.paintNodeOutline(gfx, realizer);
   }

   /**
    * Casts every view listener to MouseInputMode and keeps the last EditMode found. When
    * NodeRealizer.alternatePath is set, it returns the first one instead. It returns null if there
    * is none.
    */
   protected EditMode findEditMode(GraphComponent view) {
      boolean alternate = NodeRealizer.alternatePath;
      EditMode editMode = null;

      for(Iterator it = view.listViewListeners(); it.hasNext(); ) {
         MouseInputMode mim = (MouseInputMode)it.next();
         if (!(mim instanceof EditMode)) {
            continue;
         }

         EditMode found = (EditMode)mim;
         if (alternate) {
            return found;
         }

         editMode = found;
         if (alternate) {
            break;
         }
      }

      return editMode;
   }

   /**
    * Any exception or error from the reflective call is swallowed and yields null. The node
    * listener then relies on currentSource.
    */
   private Transferable getDragTransferable(DropTargetDragEvent evt) {
      Transferable t = null;
      if (getTransferableMethod != null) {
         try {
            t = (Transferable)getTransferableMethod.invoke(evt);
         } catch (InvocationTargetException e) {
         } catch (IllegalAccessException e) {
         } catch (Exception e) {
         } catch (Error e) {
         }
      }

      return t;
   }

   /**
    * Reports whether a node was created. Interactions are updated only on success.
    */
   protected boolean completeNodeDrop(GraphComponent view, NodeRealizer realizer, double x, double y) {
      Node node = this.placeNode(view, realizer, x, y);
      if (node != null) {
         view.getModel().updateInteractions();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Works on a copy, so the template realizer passed in is never moved. With the grid on, deltaX
    * holds the grid spacing and deltaY the snapped x. Both coordinates round to the nearest
    * multiple: spacing 10, x 23 gives floor(2.3 + 0.5) * 10 = 20, and y 27 gives floor(3.2) * 10 =
    * 30. The hit test below still uses the unsnapped x and y.
    */
   protected Node placeNode(GraphComponent view, NodeRealizer realizer, double x, double y) {
      GraphView graph = view.getModel();
      realizer = realizer.copy();
      double deltaX;
      double deltaY;
      if (view.isGridVisible()) {
         deltaX = view.getGridSpacing();
         deltaY = Math.floor(x / deltaX + 0.5) * deltaX;
         double sby = Math.floor(y / deltaX + 0.5) * deltaX;
         realizer.setLocation(deltaY, sby);
         if (NodeRealizer.alternatePath) {
            realizer.setLocation(x, y);
         }
      } else {
         realizer.setLocation(x, y);
      }

      EdgeReconnector reconnector = view.getModel().getPaintContext();
      Node sourceNode = null;
      // A hit node is used directly if the reconnector allows it; otherwise the reconnector may
      // map it to another node, or to null.
      if (reconnector != null) {
         Node hitNode = this.findHitInfo(view, x, y).getNode();
         if (hitNode != null) {
            if (reconnector.isAllowed(hitNode)) {
               sourceNode = hitNode;
            } else {
               sourceNode = reconnector.resolveTarget(hitNode);
            }
         }
      }

      // Node creation and reconnection share one beginUpdate/endUpdate bracket, but only when
      // there is a node to reconnect to.
      if (sourceNode != null) {
         graph.beginUpdate();
      }

      Node newNode = this.resolveDropTarget(graph, realizer);
      if (sourceNode != null) {
         this.reconnectEdge(newNode, sourceNode);
         graph.endUpdate();
      }

      return newNode;
   }

   /**
    * Without an editor, a HitInfo is built directly for the view at (x, y); otherwise the editor's
    * findCell does the hit test.
    */
   private HitInfo findHitInfo(GraphComponent view, double x, double y) {
      if (view.getEditor2() == null) {
         return new HitInfo(view, x, y, true, 4);
      }
      return view.getEditor2().findCell(x, y, 1, true);
   }

   /**
    * For a GroupShape, cur is the active child and dropRealizer is the first of the first two
    * children that is not active, moved to cur's location. With a single child, both are the
    * active child. Outside the styled case, the whole realizer, group included, is passed to
    * createNodeFromRealizer.
    */
   private Node resolveDropTarget(GraphView graph, NodeRealizer realizer) {
      boolean alternate = NodeRealizer.alternatePath;
      NodeRealizer cur = realizer;
      NodeRealizer dropRealizer = realizer;
      if (realizer instanceof GroupShape) {
         GroupShape g_shape = (GroupShape)realizer;
         cur = g_shape.getActiveShape();
         if (g_shape.childCount() > 1) {
            dropRealizer = cur == g_shape.childAt(0) ? g_shape.childAt(1) : g_shape.childAt(0);
            dropRealizer.setLocation(cur.getX(), cur.getY());
            if (alternate) {
               dropRealizer = cur;
            }
         } else {
            dropRealizer = cur;
         }
      }

      EdgeReconnector reconnector = graph.getPaintContext();
      // Styled case: the factory's normal and hover styles are swapped in temporarily so the
      // reconnector builds the node from them. The previous pair is restored after endUpdate.
      if (reconnector != null && (cur instanceof StyleNode || cur instanceof SizedBox) && reconnector.getOwner() instanceof NodeStyleFactory) {
         NodeStyleFactory factory = (NodeStyleFactory)reconnector.getOwner();
         NodeRealizer normal = factory.getNormalStyle();
         NodeRealizer hover = factory.getHoverStyle();
         graph.beginUpdate();
         Node dummy;
         // A locked cur becomes the hover style and is built with reconnectAtSource. An unlocked
         // cur becomes the normal style and is built with reconnectAtTarget, with dropRealizer
         // filling the other style in each case.
         if (((LockableNode)cur).getLocked()) {
            factory.setNormalStyle(dropRealizer);
            factory.setHoverStyle(cur);
            dummy = reconnector.reconnectAtSource(graph);
            if (alternate) {
               factory.setNormalStyle(cur);
               factory.setHoverStyle(dropRealizer);
               dummy = reconnector.reconnectAtTarget(graph);
            }
         } else {
            factory.setNormalStyle(cur);
            factory.setHoverStyle(dropRealizer);
            dummy = reconnector.reconnectAtTarget(graph);
         }

         graph.endUpdate();
         factory.setHoverStyle(hover);
         factory.setNormalStyle(normal);
         return dummy;
      } else {
         return graph.createNodeFromRealizer(realizer);
      }
   }

   /**
    * Uses a reconnector created for the node's graph, not the graph's paint context. When the old
    * target's InsetsBounded has auto layout on, a nodes-changed event with its bounds is fired,
    * and auto layout is off for the reconnect. The finally block turns it back on even if
    * reconnect throws.
    */
   protected void reconnectEdge(Node newNode, Node oldTarget) {
      GraphView graph = (GraphView)newNode.getGraph();
      EdgeReconnector reconnector = EdgeReconnector.create(graph);
      InsetsBounded ib = null;
      if (oldTarget != null) {
         ib = graph.getRealizer(oldTarget).getInsetsBounded();
      }

      boolean autoLayout = false;
      if (ib != null && ib.isAutoLayout()) {
         autoLayout = true;
      }

      if (autoLayout) {
         graph.fireNodesChanged(new NodeList2(oldTarget).toBounds());
         ib.setAutoLayout(false);
      }

      try {
         reconnector.reconnect(newNode, oldTarget);
      } finally {
         if (autoLayout) {
            ib.setAutoLayout(true);
         }

      }

   }

   /**
    * Proceeds only with an EditMode that passes isNodeEditable, has no active child, and whose
    * bend mode is a CreateEdgeMode. The dropped edge, if non-null, becomes the graph's default
    * edge realizer for the replay. The old default is put back on the true returns.
    */
   protected boolean dropEdge(GraphComponent view, AbstractEdge edge, double x, double y) {
      EditMode editMode = this.findEditMode(view);
      if (editMode != null && this.isNodeEditable(editMode) && editMode.getChild() == null) {
         MouseInputMode nextMode = editMode.getBendMode();
         if (nextMode instanceof CreateEdgeMode) {
            CreateEdgeMode createMode = (CreateEdgeMode)nextMode;
            GraphView graph = view.getModel();
            AbstractEdge oldDef = graph.getDefaultEdgeRealizer();
            if (edge != null) {
               graph.setDefaultEdgeRealizer(edge);
            }

            Node sourceNode = null;
            // The press and drag events need view coordinates, while hit testing below uses world
            // coordinates.
            Point pt = new Point(view.viewXOf(x), view.viewYOf(y));
            // When createMode has no active view, it is set to this view just for the hit test and
            // then cleared again.
            if (createMode.activeView == null) {
               createMode.activeView = view;
               sourceNode = createMode.findCell(x, y).getNode();
               createMode.activeView = null;
               if (NodeRealizer.alternatePath) {
                  sourceNode = createMode.findCell(x, y).getNode();
               }
            } else {
               sourceNode = createMode.findCell(x, y).getNode();
            }

            if (sourceNode != null && createMode.canStartAt(sourceNode, x, y)) {
               if (graph.isNodeSelected(sourceNode)) {
                  graph.setNodeSelected(sourceNode, false);
               }

               // Replays a press and drag on the edit mode so that it starts creating an edge at the drop point
               long dummyStamp = System.currentTimeMillis() - 6L;
               // Event ids 501, 506 and 502 are MOUSE_PRESSED, MOUSE_DRAGGED and MOUSE_RELEASED,
               // and modifier 16 is BUTTON1_MASK. The stamp starts 6 ms in the past and grows by
               // one per event, so the events stay in order. The first drag goes 1000 pixels down
               // and right of the press point.
               editMode.mousePressed(new MouseEvent(view.getCanvasComponentJ(), 501, dummyStamp++, 16, pt.x, pt.y, 0, false, 1));
               editMode.mouseDragged(new MouseEvent(view.getCanvasComponentJ(), 506, dummyStamp++, 16, pt.x + 1000, pt.y + 1000, 0, false));
               // If the edit mode did not hand control to createMode, the gesture is finished with
               // a drag back and a release. Otherwise the drag back leaves createMode as the
               // active child with dragging switched off.
               if (editMode.getChild() != createMode) {
                  editMode.mouseDragged(new MouseEvent(view.getCanvasComponentJ(), 506, dummyStamp++, 16, pt.x, pt.y, 0, false));
                  editMode.mouseReleased(new MouseEvent(view.getCanvasComponentJ(), 502, dummyStamp++, 0, pt.x, pt.y, 0, false, 1));
                  view.getModel().updateInteractions();
                  if (!NodeRealizer.alternatePath) {
                     view.getModel().setDefaultEdgeRealizer(oldDef);
                     return true;
                  }
               }

               editMode.mouseDragged(new MouseEvent(view.getCanvasComponentJ(), 506, dummyStamp++, 16, pt.x, pt.y, 0, false));
               createMode.setDragging(false);
               view.getModel().setDefaultEdgeRealizer(oldDef);
               return true;
            }

            return false;
         }
      }

      return false;
   }

   /**
    * Protected hook that gates dropEdge. By default it is the edit mode's isLabelEnabled flag.
    */
   protected boolean isNodeEditable(EditMode editMode) {
      return editMode.isLabelEnabled();
   }

   /**
    * Registers the realizer under a fresh id, held only weakly so that pending payloads do not
    * keep it alive. The payload carries just that id string.
    */
   public Transferable createNodeTransferable(NodeRealizer realizer) {
      String payloadId = Long.toString(this.nextPayloadId++);
      this.payloads.put(payloadId, new WeakReference(realizer));
      _E payload = new _E();
      payload.id = payloadId;
      return new NodeTransferable(payload);
   }

   public Transferable createEdgeTransferable(AbstractEdge edge) {
      String payloadId = Long.toString(this.nextPayloadId++);
      this.payloads.put(payloadId, new WeakReference(edge));
      _C payload = new _C();
      payload.id = payloadId;
      return new EdgeTransferable(payload);
   }

   /**
    * Turns a missing class into NoClassDefFoundError, so a failure here aborts class
    * initialization.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static {
      Method getTransferableMethodTmp = null;

      // DropTargetDragEvent.getTransferable is looked up reflectively
      try {
         // Any failure, error included, leaves the method null, and drag events then carry no
         // readable transferable.
         Class dragEventClass = dropTargetDragEventClass != null ? dropTargetDragEventClass : (dropTargetDragEventClass = loadClass("java.awt.dnd.DropTargetDragEvent"));
         getTransferableMethodTmp = dragEventClass.getMethod("getTransferable");
      } catch (NoSuchMethodException e) {
      } catch (Exception e) {
      } catch (Error e) {
      }

      getTransferableMethod = getTransferableMethodTmp;
      // Each flavor is built from a payload class plus a presentable name, which gives a
      // serialized-object MIME type. getTransferData and hasNodeFlavor compare flavors by
      // identity, so only these exact instances are accepted.
      nodeFlavor = new DataFlavor(nodePayloadClass != null ? nodePayloadClass : (nodePayloadClass = loadClass("com.welneria.obf.B.I.h$_E")), "Node");
      edgeFlavor = new DataFlavor(edgePayloadClass != null ? edgePayloadClass : (edgePayloadClass = loadClass("com.welneria.obf.B.I.h$_C")), "Edge");
      dataFlavor = new DataFlavor(dataPayloadClass != null ? dataPayloadClass : (dataPayloadClass = loadClass("com.welneria.obf.B.I.h$_B")), "Data");
   }

   /**
    * Serializable payloads carrying only the id string. Having three classes gives three distinct
    * flavors.
    */
   static final class _B implements Serializable {
      String id;
   }

   static final class _C implements Serializable {
      String id;
   }

   static final class _E implements Serializable {
      String id;
   }

   /**
    * Holds at most one listener per flavor and forwards every event to the shared activeListener
    * of the enclosing instance.
    */
   private final class DropListenerMultiplexer implements DropTargetListener {
      private final Map listeners;

      private DropListenerMultiplexer() {
         this.listeners = new HashMap();
      }

      /**
       * A non-null listener replaces any earlier one for the flavor; a null one removes the entry.
       */
      public void addListener(DataFlavor flavor, DropTargetListener listener) {
         if (listener != null) {
            this.listeners.put(flavor, listener);
            if (!NodeRealizer.alternatePath) {
               return;
            }
         }

         this.listeners.remove(flavor);
      }

      public void clearListeners() {
         this.listeners.clear();
      }

      /**
       * If no listener is active, the event's flavors are scanned in order, and the first one with
       * a registered listener makes that listener active. The choice persists across dragOver,
       * dragExit and later enters until a drop clears it. When no flavor matches, the drag is
       * rejected.
       */
      public void dragEnter(DropTargetDragEvent dtde) {
         DropTargetListener mux = null;
         if (h.this.activeListener == null) {
            DataFlavor[] flavors = dtde.getCurrentDataFlavors();
            int i = 0;

            while(true) {
               if (i < flavors.length) {
                  DataFlavor flavor = flavors[i];
                  mux = (DropTargetListener)this.listeners.get(flavor);
                  if (NodeRealizer.alternatePath) {
                     break;
                  }

                  if (mux != null) {
                     h.this.activeListener = mux;
                     if (!NodeRealizer.alternatePath) {
                        mux = h.this.activeListener;
                        break;
                     }
                  }

                  ++i;
                  if (!NodeRealizer.alternatePath) {
                     continue;
                  }
               }

               mux = h.this.activeListener;
               break;
            }
         } else {
            mux = h.this.activeListener;
         }

         if (mux != null) {
            h.this.activeListener.dragEnter(dtde);
            if (!NodeRealizer.alternatePath) {
               return;
            }
         }

         dtde.rejectDrag();
      }

      public void dragOver(DropTargetDragEvent dtde) {
         if (h.this.activeListener != null) {
            h.this.activeListener.dragOver(dtde);
         }

      }

      /**
       * Forwards to the active listener, or rejects the drag when none is active.
       */
      public void dropActionChanged(DropTargetDragEvent dtde) {
         if (h.this.activeListener != null) {
            h.this.activeListener.dropActionChanged(dtde);
            if (!NodeRealizer.alternatePath) {
               return;
            }
         }

         dtde.rejectDrag();
      }

      public void dragExit(DropTargetEvent dte) {
         if (h.this.activeListener != null) {
            h.this.activeListener.dragExit(dte);
         }

      }

      /**
       * Clearing activeListener after forwarding lets the next drag pick its listener by flavor
       * again. Without an active listener, the drop is reported as failed.
       */
      public void drop(DropTargetDropEvent dtde) {
         if (h.this.activeListener != null) {
            h.this.activeListener.drop(dtde);
            h.this.activeListener = null;
            if (!NodeRealizer.alternatePath) {
               return;
            }
         }

         dtde.dropComplete(false);
      }
   }

   /**
    * Previews a dragged node. startPoint is the world point where the drag entered, nodeLocation
    * is where the preview copy started, and the preview follows the cursor by their offset. The
    * tracker repaints the overlay and the snap drawable.
    */
   private class NodeDropListener implements DropTargetListener {
      private Point2D.Double startPoint;
      private DirtyRegionTracker tracker;
      private NodeDropOverlay overlay;
      private Point2D.Double nodeLocation;
      private final GraphComponent view;
      private NodeRealizer dropNode;

      public NodeDropListener(GraphComponent view) {
         this.view = view;
         this.startPoint = new Point2D.Double();
         this.tracker = new DirtyRegionTracker(view);
         this.overlay = new NodeDropOverlay();
         this.tracker.addFigure(this.overlay);
         this.tracker.addFigure(h.this.delegate.getDrawable());
         this.nodeLocation = new Point2D.Double();
      }

      /**
       * The node comes from the drag transferable read reflectively, or from currentSource. When
       * neither yields one, the event is neither accepted nor rejected here.
       */
      public void dragEnter(DropTargetDragEvent evt) {
         NodeRealizer dataR = null;

         try {
            dataR = h.this.nodeFromTransferable(h.this.getDragTransferable(evt));
         } catch (InvalidDnDOperationException e) {
         }

         if (dataR != null) {
            this.updateNodeDropAction(evt);
            Point where = evt.getLocation();
            this.startPoint.x = this.view.worldXOf(where.x);
            this.startPoint.y = this.view.worldYOf(where.y);
            // The overlay's private graph is emptied and receives one copy placed at the entry
            // point. dropNode is set only on this path, which is why dragOver touches it only when
            // moveOnDrag is on.
            if (h.this.moveOnDrag || h.this.insertOnDrop) {
               GraphView graph = this.overlay.graphView;
               graph.clearGraph();
               NodeRealizer realizer = dataR.copy();
               realizer.setLocation(this.startPoint.x, this.startPoint.y);
               this.dropNode = graph.getRealizer(graph.createNodeFromRealizer(realizer));
               this.nodeLocation.x = this.dropNode.getX();
               this.nodeLocation.y = this.dropNode.getY();
               if (NodeRealizer.alternatePath) {
                  this.nodeLocation.x = this.startPoint.x;
                  this.nodeLocation.y = this.startPoint.y;
               }
            } else {
               this.nodeLocation.x = this.startPoint.x;
               this.nodeLocation.y = this.startPoint.y;
            }

            if (h.this.moveOnDrag) {
               this.view.addSelection(this.overlay);
            }

            // Snapping starts from the entry point, with the preview node as the only moved node
            // and its current bounds.
            if (h.this.insertOnDrop) {
               ArrayList movedNodes = new ArrayList(1);
               movedNodes.add(this.dropNode.getNode());
               h.this.delegate.attachTo(this.view);
               h.this.delegate.startSnapping(new Point2(this.startPoint.x, this.startPoint.y), movedNodes, Collections.EMPTY_LIST, Collections.EMPTY_SET, DataFactory.toBounds(new Rectangle2D.Double(this.dropNode.getMinX(), this.dropNode.getMinY(), this.dropNode.getWidth(), this.dropNode.getHeight())));
               this.tracker.repaintDirty();
            }
         }

      }

      /**
       * Action 3 is DnDConstants.ACTION_COPY_OR_MOVE. Events without the node flavor are rejected.
       */
      private void updateNodeDropAction(DropTargetDragEvent evt) {
         if (this.hasNodeFlavor(evt)) {
            evt.acceptDrag(3);
            if (!NodeRealizer.alternatePath) {
               return;
            }
         }

         evt.rejectDrag();
      }

      /**
       * Compares flavors by identity with nodeFlavor, so an equal but separate DataFlavor instance
       * does not match.
       */
      private boolean hasNodeFlavor(DropTargetDragEvent evt) {
         boolean alternate = NodeRealizer.alternatePath;
         DataFlavor[] flavors = evt.getCurrentDataFlavors();
         int i = 0;

         while(i < flavors.length) {
            if (flavors[i] == h.nodeFlavor) {
               return true;
            }

            ++i;
            if (alternate) {
               break;
            }
         }

         return false;
      }

      /**
       * The snapped point is taken before endNodeDrag resets the snap controller; the reset would
       * discard that snapping state. The node lands at nodeLocation + (p - startPoint). For
       * example, an entry at (100,50) with the preview at (80,40) and a snapped drop at (140,60)
       * gives (120,50).
       */
      public void drop(DropTargetDropEvent evt) {
         boolean alternate = NodeRealizer.alternatePath;
         Point where = evt.getLocation();
         double wp1 = this.view.worldXOf(where.x);
         double wp2 = this.view.worldYOf(where.y);
         Point2 p;
         if (h.this.insertOnDrop) {
            p = h.this.delegate.snapPoint(new Point2(wp1, wp2));
            if (alternate) {
               p = new Point2(wp1, wp2);
            }
         } else {
            p = new Point2(wp1, wp2);
         }

         this.endNodeDrag();

         try {
            NodeRealizer dataR = h.this.nodeFromTransferable(evt.getTransferable());
            if (dataR != null) {
               double atX;
               double atY;
               // With neither moving nor snapping, the raw drop point is used, because no preview
               // offset exists.
               if (!h.this.moveOnDrag && !h.this.insertOnDrop) {
                  atX = wp1;
                  atY = wp2;
               } else {
                  atX = this.nodeLocation.x + p.x - this.startPoint.x;
                  atY = this.nodeLocation.y + p.y - this.startPoint.y;
                  if (alternate) {
                     atX = wp1;
                     atY = wp2;
                  }
               }

               evt.dropComplete(h.this.completeNodeDrop(this.view, dataR, atX, atY));
               if (!alternate) {
                  return;
               }
            }

            evt.dropComplete(false);
         } catch (RuntimeException e) {
            evt.dropComplete(false);
            throw e;
         }
      }

      /**
       * Shared by dragExit and drop. It takes the preview off the view and, when snapping, resets
       * the controller and repaints its drawable area.
       */
      private void endNodeDrag() {
         this.view.removeNode(this.overlay);
         this.view.getModel().updateInteractions();
         if (h.this.insertOnDrop) {
            h.this.delegate.reset();
            this.tracker.repaintDirty();
         }

      }

      public void dragExit(DropTargetEvent evt) {
         this.endNodeDrag();
      }

      public void dropActionChanged(DropTargetDragEvent evt) {
         this.updateNodeDropAction(evt);
      }

      /**
       * Moves the preview with the same offset formula as drop, snapped when insertOnDrop is on.
       * The drop action is re-evaluated on every move, whether or not the preview moves.
       */
      public void dragOver(DropTargetDragEvent evt) {
         if (h.this.moveOnDrag) {
            Point where = evt.getLocation();
            double wp1 = this.view.worldXOf(where.x);
            double wp2 = this.view.worldYOf(where.y);
            Point2 p;
            if (h.this.insertOnDrop) {
               p = h.this.delegate.snapPoint(new Point2(wp1, wp2));
               if (NodeRealizer.alternatePath) {
                  p = new Point2(wp1, wp2);
               }
            } else {
               p = new Point2(wp1, wp2);
            }

            double atX = this.nodeLocation.x + p.x - this.startPoint.x;
            double atY = this.nodeLocation.y + p.y - this.startPoint.y;
            this.dropNode.setLocation(atX, atY);
            this.tracker.repaintDirty();
         }

         this.updateNodeDropAction(evt);
      }

      /**
       * Draws its own one-node GraphView with an ImagePainter, and reports that graph's bounds as
       * the area to repaint.
       */
      class NodeDropOverlay implements Drawable {
         GraphView graphView = new GraphView();
         GraphPainter painter = new ImagePainter();

         NodeDropOverlay() {
         }

         public void draw(Graphics2D gfx) {
            this.painter.paint(gfx, this.graphView);
         }

         public Rectangle getBounds() {
            return this.graphView.getGraphBounds();
         }
      }
   }

   /**
    * Highlights the node an edge would start from while reparentOnDrop is on. In every case it
    * hands the drop to dropEdge.
    */
   private class EdgeDropListener implements DropTargetListener {
      private final GraphComponent view;
      private final DirtyRegionTracker tracker;
      private final EdgeDropOverlay overlay;
      private CreateEdgeMode createMode;

      public EdgeDropListener(GraphComponent view) {
         this.view = view;
         this.tracker = new DirtyRegionTracker(view);
         this.overlay = new EdgeDropOverlay();
         this.tracker.addFigure(this.overlay);
      }

      /**
       * Removing before adding keeps the overlay on the view only once. createMode is taken from
       * the edit mode's bend mode when that is a CreateEdgeMode. Copy or move actions offered by
       * the source are accepted whether or not reparentOnDrop is on.
       */
      public void dragEnter(DropTargetDragEvent evt) {
         if (h.this.getReparentOnDrop()) {
            this.view.removeNode(this.overlay);
            this.view.addSelection(this.overlay);
            EditMode editMode = h.this.findEditMode(this.view);
            if (editMode != null) {
               MouseInputMode nextMode = editMode.getBendMode();
               if (nextMode instanceof CreateEdgeMode) {
                  this.createMode = (CreateEdgeMode)nextMode;
               }
            }

            this.updateEdgeTarget(evt);
         }

         evt.acceptDrag(evt.getSourceActions() & 3);
      }

      public void dragOver(DropTargetDragEvent evt) {
         if (h.this.getReparentOnDrop()) {
            this.updateEdgeTarget(evt);
         }

      }

      public void dropActionChanged(DropTargetDragEvent evt) {
      }

      /**
       * Forgets the create mode and takes the highlight off the view.
       */
      public void dragExit(DropTargetEvent evt) {
         if (h.this.getReparentOnDrop()) {
            this.createMode = null;
            this.view.removeNode(this.overlay);
            this.view.refresh();
         }

      }

      /**
       * The overlay is removed before dropEdge replays its mouse events, and the view is refreshed
       * afterwards. A null edge leaves the default edge realizer unchanged.
       */
      public void drop(DropTargetDropEvent evt) {
         boolean rmOverlay = h.this.getReparentOnDrop();
         if (rmOverlay) {
            this.createMode = null;
            this.view.removeNode(this.overlay);
         }

         AbstractEdge realizer = h.this.edgeFromTransferable(evt.getTransferable());
         Point where = evt.getLocation();
         double wp1 = this.view.worldXOf(where.x);
         double wp2 = this.view.worldYOf(where.y);
         evt.dropComplete(h.this.dropEdge(this.view, realizer, wp1, wp2));
         if (rmOverlay) {
            this.view.refresh();
         }

      }

      /**
       * Without a create mode, any node hit by the editor is highlighted. With one, the node is
       * highlighted only if createMode.canStartAt accepts it, using the same temporary activeView
       * switch as dropEdge.
       */
      private void updateEdgeTarget(DropTargetDragEvent evt) {
         boolean alternate = NodeRealizer.alternatePath;
         Point where = evt.getLocation();
         double wp1 = this.view.worldXOf(where.x);
         double wp2 = this.view.worldYOf(where.y);
         Node sourceNode = null;
         if (this.createMode == null) {
            HitInfo hi = this.view.getEditor2().findCell(wp1, wp2, 1, true);
            if (hi.isHit()) {
               this.overlay.setTarget(this.view.getModel().getRealizer(hi.getNode()));
               if (!alternate) {
                  this.tracker.repaintDirty();
                  return;
               }
            }

            this.overlay.setTarget(null);
            if (!alternate) {
               this.tracker.repaintDirty();
               return;
            }
         }

         if (this.createMode.activeView == null) {
            this.createMode.activeView = this.view;
            sourceNode = this.createMode.findCell(wp1, wp2).getNode();
            this.createMode.activeView = null;
            if (alternate) {
               sourceNode = this.createMode.findCell(wp1, wp2).getNode();
            }
         } else {
            sourceNode = this.createMode.findCell(wp1, wp2).getNode();
         }

         if (sourceNode != null && this.createMode.canStartAt(sourceNode, wp1, wp2)) {
            this.overlay.setTarget(this.view.getModel().getRealizer(sourceNode));
         } else {
            this.overlay.setTarget(null);
            if (alternate) {
               this.overlay.setTarget(this.view.getModel().getRealizer(sourceNode));
            }
         }

         this.tracker.repaintDirty();
      }

      final class EdgeDropOverlay implements Drawable {
         private NodeRealizer node;

         EdgeDropOverlay() {
         }

         /**
          * A rectangle with negative size stands for nothing to repaint when no target is set.
          */
         public Rectangle getBounds() {
            return this.node == null ? new Rectangle(0, 0, -1, -1) : h.this.nodeBounds(this.node);
         }

         public void draw(Graphics2D gfx) {
            if (this.node != null) {
               h.this.paintNode(gfx, this.node);
            }

         }

         void setTarget(NodeRealizer nodeRealizer) {
            this.node = nodeRealizer;
         }
      }
   }

   /**
    * A separate subclass lets uninstall recognize, via instanceof, a drop target that install
    * created.
    */
   private static final class MultiplexerDropTarget extends DropTarget {
      public MultiplexerDropTarget(Component c, DropTargetListener listener) throws HeadlessException {
         super(c, listener);
      }
   }

   /**
    * Offers only the generic data flavor. isDataFlavorSupported uses equals, while getTransferData
    * requires the same flavor instance.
    */
   static final class DataTransferable implements Transferable {
      private _B payload;

      DataTransferable(_B payload) {
         this.payload = payload;
      }

      public DataFlavor[] getTransferDataFlavors() {
         return new DataFlavor[]{h.dataFlavor};
      }

      public boolean isDataFlavorSupported(DataFlavor flavor) {
         return h.dataFlavor.equals(flavor);
      }

      public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
         if (flavor == h.dataFlavor) {
            return this.payload;
         } else {
            throw new UnsupportedFlavorException(flavor);
         }
      }
   }

   static final class EdgeTransferable implements Transferable {
      private final _C payload;

      EdgeTransferable(_C payload) {
         this.payload = payload;
      }

      public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
         if (flavor == h.edgeFlavor) {
            return this.payload;
         } else {
            throw new UnsupportedFlavorException(flavor);
         }
      }

      public DataFlavor[] getTransferDataFlavors() {
         return new DataFlavor[]{h.edgeFlavor};
      }

      public boolean isDataFlavorSupported(DataFlavor flavor) {
         return h.edgeFlavor.equals(flavor);
      }
   }

   static final class NodeTransferable implements Transferable {
      private final _E payload;

      NodeTransferable(_E payload) {
         this.payload = payload;
      }

      public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
         if (flavor == h.nodeFlavor) {
            return this.payload;
         } else {
            throw new UnsupportedFlavorException(flavor);
         }
      }

      public DataFlavor[] getTransferDataFlavors() {
         return new DataFlavor[]{h.nodeFlavor};
      }

      public boolean isDataFlavorSupported(DataFlavor flavor) {
         return h.nodeFlavor.equals(flavor);
      }
   }
}
