package app.layout3;

import app.linked.ElementList;
import app.linked.Node3;
import b.j.grouping.Group;
import app.tree.GraphEditorHelper;
import app.tree.Flippable;
import app.tree.NodePair;
import app.tree.PortEdge;
import app.tree.PortNode;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * A helper class that implements drag and drop support for the elements of a graph.
 * For the sender side, use {@link #startDragWithListener} to start a drag with custom
 * content, {@link #startNodeDrag} to start a drag of a diagram node or
 * {@link #startEdgeDrag} to start a drag of an edge.
 * A sender side example looks like this:
 * <code>
 * ...
 * {@link java.awt.dnd.DragSource} source = new {@link java.awt.dnd.DragSource}();
 * myGesureRecognizer = source.{@link java.awt.dnd.DragSource#createDefaultDragGestureRecognizer(java.awt.Component,int,java.awt.dnd.DragGestureListener) createDefaultDragGestureRecognizer()}(
 *   ...,
 *   new DragGestureListener() {
 *     ...
 *     public void {@link java.awt.dnd.DragGestureListener#dragGestureRecognized(java.awt.dnd.DragGestureEvent) dragGestureRecognized}(DragGestureEvent dge) {
 *       ...
 *       DiagramNode node = ...;
 *       {@link #startNodeDrag}(source, node, dge, DragSource.DefaultMoveDrop);
 *     }
 *   });
 * ...
 * </code>
 * For the receiver side, create an instance of {@link DropSupport} and
 * enable it for your {@link Canvas}.
 * The provided default implementation installs listeners for dropped nodes and edges.
 * A receiver side example looks like this:
 * <code>
 * ...
 * Canvas view = ...;
 * {@link DropSupport} dropSupport = new {@link DropSupport}();
 * dropSupport.{@link #enableDragSupport enableDragSupport}(view);
 * </code>
 * The installed implementation can be modified with
 * {@link #installDropTarget(Canvas)}/{@link #uninstallDropTarget(Canvas)} and
 * {@link #setDropListener(Canvas, java.awt.datatransfer.DataFlavor, java.awt.dnd.DropTargetListener)}
 * /{@link #removeDropListener(Canvas, java.awt.datatransfer.DataFlavor)}.
 * <p>
 * Properties specified:
 * <ul>
 * <li>dropEnabled
 * <li>updatesEnabled (true by default)
 * <li>snapEnabled
 * </ul>
 */
public class DropSupport
{
	/**
	 * Client property key under which the dispatcher is stored on the canvas component. If the
	 * property is present, a drop target has already been installed on that component.
	 */
	private static final String MULTIPLEXER_KEY = "com.yworks.DropSupport.Multiplexer";

	// flags for some platform-specific adaptations
	static boolean isMac =
		System.getProperty("os.name").toLowerCase().startsWith("mac os");

	// Used as drag image if isMac and drag images are supported.
	static BufferedImage dragImage =
	  new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);

	static Point dragOffset = new Point(0,0);
    
    // dragged objects by the id stored in their transferable
    private HashMap transferMap = new HashMap();
    /**
     * Incremented for each transferable created. Ids are its decimal string: "0", "1", "2" and so
     * on. They restart at 0 in every instance, so they only mean something to the instance that
     * issued them.
     */
    private long nextTransferId;	

	/**
	 * The drop target listener given to the current {@link #startDragWithListener} call.
	 */
	private DropTargetListener dropListener;
	
	/**
	 * The node or edge of the current drag. It is the fallback when the transferable cannot be
	 * resolved. The end listeners clear it only while it still holds their own object.
	 */
	private Object draggedObject;
	
	private EditHandler settings;
	boolean dropEnabled;
	boolean updatesEnabled = true;
	boolean snapEnabled;

    /**
     * Class caches, filled lazily by the static initializers below. The ternaries load each class
     * only once.
     */
    static Class dragEventClass;
    static Class nodeDataClass;
    static Class edgeDataClass;
    static Class dataClass;
	
	// DropTargetDragEvent.getTransferable(), looked up reflectively; null if not available
	static final Method getTransferableMethod;
	static {
		Method m = null;
		try {
			m = ((dragEventClass == null)
				? (dragEventClass = loadClass("java.awt.dnd.DropTargetDragEvent"))
				: dragEventClass).getMethod("getTransferable");
		} catch(NoSuchMethodException e) {
		} catch(Exception e) {
		} catch(Error e) {
		}
		getTransferableMethod = m;
	}
    
    /**
     * Static fields initialize in textual order, so these flavors are built after the reflective
     * lookup. If one of the classes is missing, loadClass throws NoClassDefFoundError and
     * DropSupport cannot be initialized.
     */
    private static final DataFlavor nodeFlavor = new DataFlavor
    (
		(DropSupport.nodeDataClass!=null)
        	?DropSupport.nodeDataClass
        	:(DropSupport.nodeDataClass=loadClass("b.j.dg")),
		"Node"
	);

    private static final DataFlavor edgeFlavor = new DataFlavor
    (		
        (DropSupport.edgeDataClass!=null)
        	?DropSupport.edgeDataClass
        	:(DropSupport.edgeDataClass=loadClass("b.j.di")),
        "Edge"
    );

    private static final DataFlavor dataFlavor = new DataFlavor
    (
    	(DropSupport.dataClass!=null)
        	?DropSupport.dataClass
        	:(DropSupport.dataClass=loadClass("b.j.dj")),
        "Data"
    );
    
	/**
	 * Creates a new drop support for diagram nodes and edges.
	 */
	public DropSupport()
	{
		// The default settings handler starts disabled.
		settings = new EditHandler(null);
		settings.setEnabled(false);
	}

	/**
	 * Creates a drop support and enables it for the given canvas.
	 */
	public DropSupport(Canvas c)
	{
		// this() runs first, so settings already exist when enableDragSupport registers listeners
		// that hold this instance.
		this();
		enableDragSupport(c);
	}

	/**
	 * Starts a drag gesture with custom content.
	 * This method uses the given DragSource to start the drag operation.
	 * 
	 * @param source the {@link java.awt.dnd.DragSource}.
	 * @param tdl the DropTargetListener stored for the duration of the drag.
	 * @param dge DragGestureEvent
	 * @param dragCursor the drag cursor
	 */
	public void startDragWithListener(
		DragSource source,
		DropTargetListener tdl,
		DragGestureEvent dge,
		Cursor dragCursor)
	{
		// Stored before startDrag so that drop handlers can read it during the drag.
		// DropEndClearer or DropEndResetter sets it back to null at drag end.
		dropListener = tdl;
		// With macOS drag image support, the single-pixel image is used. The plain startDrag below
		// then runs only if DiagramNode.debugFlag is set.
		if(isMac && DragSource.isDragImageSupported()) {
			source
				.startDrag(
					dge,
					dragCursor,
					dragImage,
					dragOffset,
					new TextTransferable(new dj()),
					new DropEndClearer(this));
			if(!DiagramNode.debugFlag)return;
		}
		source
			.startDrag(
				dge,
				dragCursor,
				new TextTransferable(new dj()),
				new DropEndResetter(this));
	}

	/**
	 * Starts a node drag gesture.
	 * The references to the dragged node are reset when the drag ends.
	 * This method uses the given DragSource to start the drag operation.
	 * 
	 * @param source the {@link java.awt.dnd.DragSource}.
	 * @param diagramNode the dragged {@link DiagramNode}.
	 * @param dge DragGestureEvent
	 * @param dragCursor the drag cursor
	 */
	public void startNodeDrag(
		DragSource source, 
		DiagramNode diagramNode,
		DragGestureEvent dge,
		Cursor dragCursor)
	{
		// Set before startDrag. findNodeFromTransfer falls back to it when the transferable cannot
		// be read.
		draggedObject = diagramNode;
		if(isMac && DragSource.isDragImageSupported()) {
			source.startDrag(
				dge,
				dragCursor,
				dragImage,
				dragOffset,
				createNodeTransferable(diagramNode),
				new NodeDragEndListener(this, diagramNode));
			if(!DiagramNode.debugFlag)return;
		}
		source.startDrag(
			dge,
			dragCursor,
			createNodeTransferable(diagramNode),
			new NodeDragDropEndListener(this, diagramNode));
	}

	/**
	 * Starts an edge drag gesture.
	 * The references to the dragged edge are reset when the drag ends.
	 * This method uses the given DragSource to start the drag operation.
	 * 
	 * @param source the {@link java.awt.dnd.DragSource}.
	 * @param diagramEdge the dragged {@link EdgeRealizer}.
	 * @param dge DragGestureEvent
	 * @param dragCursor the drag cursor
	 */
	public void startEdgeDrag(
		DragSource source, 
		EdgeRealizer diagramEdge,
		DragGestureEvent dge,
		Cursor dragCursor)
	{
		// Same role as draggedObject in startNodeDrag, but for edges; findEdgeFromTransfer falls
		// back to it.
		draggedObject = diagramEdge;
		if(isMac && DragSource.isDragImageSupported()) {
			source.startDrag(
				dge,
				dragCursor,
				dragImage,
				dragOffset,
				createEdgeTransferable(diagramEdge),
				new EdgeDragEndListener(this, diagramEdge));
			if(!DiagramNode.debugFlag)return;
		}
		source.startDrag(
			dge,
			dragCursor,
			createEdgeTransferable(diagramEdge),
			new EdgeDragDropEndListener(this, diagramEdge));
	}

	/**
	 * Gets the dropEnabled flag.
	 */
	public boolean getDropEnabled() {
		return dropEnabled;
	}

	/**
	 * Sets the dropEnabled flag.
	 */
	public void setDropEnabled(boolean active) {
		dropEnabled = active;
	}

	/**
	 * Gets whether updates for drag operations are enabled.
	 */
	public boolean getUpdatesEnabled() {
		return updatesEnabled;
	}

	/**
	 * Sets whether updates for drag operations are enabled.
	 */
	public void setUpdatesEnabled(boolean active) {
		updatesEnabled = active;
	}

	/**
	 * Gets the snapEnabled flag.
	 */
	public boolean getSnapEnabled() {
		return snapEnabled;
	}

	/**
	 * Sets the snapEnabled flag.
	 */
	public void setSnapEnabled(boolean enableSnap) {
		snapEnabled = enableSnap;
	}

	/**
	 * Gets the edit handler used as settings for drop operations.
	 */
	public EditHandler getSettings() {
		return settings;
	}

	/**
	 * see {@link #getSettings()}
	 */
	public void setSettings(EditHandler settings) {
		this.settings = settings;
	}

    /**
     * Returns the original node from the transferable; falls back to the
     * dragged node if the transferable does not provide one.
     */
	DiagramNode findNodeFromTransfer(Transferable  tr)
	{
		DiagramNode n = null;
		// The fallback applies only while a node is being dragged. During an edge drag this method
		// yields null whenever the lookup fails.
		if(draggedObject instanceof DiagramNode)
			n = (DiagramNode) draggedObject;
		if(tr==null)return n;
		try {
			dg td = (dg) tr.getTransferData(nodeFlavor);
			// An unknown id makes get return null. Dereferencing it throws NullPointerException,
			// which the RuntimeException handler turns into the fallback. A cleared weak reference
			// instead returns null, not the fallback.
			n = (DiagramNode)((WeakReference)transferMap.get(td.value)).get();
			return n;
		} catch (UnsupportedFlavorException e) {
			// no local flavor
			return n;
		} catch (IOException e) {
			return n;
		} catch (RuntimeException e) {
			return n;
		}
	}

    /**
     * Returns the original edge from the transferable; falls back to the
     * dragged edge if the transferable does not provide one.
     */
	EdgeRealizer findEdgeFromTransfer(Transferable  tr)
	{
		EdgeRealizer e = null;
		// The fallback applies only while an edge is being dragged. A node drag yields null
		// whenever the lookup fails.
		if(draggedObject instanceof EdgeRealizer)
			e = (EdgeRealizer) draggedObject;
		if(tr==null)return e;
		try {
			di ed = (di) tr.getTransferData(edgeFlavor);
			// Same outcomes as for nodes: an unknown id reaches the fallback through the
			// NullPointerException, while a cleared reference returns null.
			e = (EdgeRealizer)((WeakReference)transferMap.get(ed.value)).get();
			return e;
		} catch (UnsupportedFlavorException ex) {
			// no local flavor
			return e;
		} catch (IOException ex) {
			return e;
		} catch (RuntimeException ex) {
			return e;
		}
	}
    
// ---------------------- create drop target ------------------------------

	/**
	 * Installs a drop target on the canvas' component.
	 * <p>If one has already been installed, this method does nothing.</p>
	 *
	 * @param canvas holds the JComponent that will get the drop target 
	 */
	public void installDropTarget(final Canvas canvas) {
		JComponent view = canvas.getCanvasComponent();
		// Only one drop target is created per component; later calls find the dispatcher and
		// return.
		if(getDispatcher(view)==null) {
    		FlavorDispatcher dispatcher = new FlavorDispatcher(this, null);
    		// The DropTarget constructor registers itself on the component, so no reference needs
    		// to be kept.
    		new MultiplexerDropTarget(view, dispatcher);
    		view.putClientProperty(MULTIPLEXER_KEY, dispatcher);
    	}
	}

	/**
	 * Uninstalls the drop target from the canvas.
	 * If no drop target was installed on the canvas, this method does nothing.
	 *
	 * @param canvas holds the JComponent that has the drop target
	 */
	public void uninstallDropTarget(final Canvas canvas) {
		JComponent view = canvas.getCanvasComponent();
		FlavorDispatcher dispatcher = getDispatcher(view);
		if(dispatcher!=null) {
			// Listeners are cleared before the property goes, so a dispatcher still held elsewhere
			// dispatches nothing.
			dispatcher.clearListeners();
			view.putClientProperty(MULTIPLEXER_KEY, null);
			// Only a drop target of this type is removed. A different target set on the component
			// in the meantime is left in place.
			if(view.getDropTarget() instanceof MultiplexerDropTarget) {
				view.setDropTarget(null);
			}
		}
	}

	// ---------------------- default implementation --------------------------

	/**
	 * Installs {@link DropTargetListener}s on the given canvas
	 * that provide a default implementation for dropping nodes and edges.
	 *
	 * @param canvas holds the JComponent that will get the drop target
	 * @see #setDropListener(Canvas, DataFlavor, DropTargetListener)
	 */
	public void enableDragSupport(final Canvas canvas) {
		// Registers only the node and edge flavors; listeners for other flavors are untouched.
		setDropListener(canvas, nodeFlavor, new DragDropHandler(this, canvas));
		setDropListener(canvas, edgeFlavor, new CanvasDropListener(this, canvas));
	}
	
	/**
	 * Removes the node and edge {@link DropTargetListener}s for the given canvas.
	 * @param canvas the canvas whose listeners should be removed.
	 */
	public void disableDragSupport(Canvas canvas) {
		setDropListener(canvas, nodeFlavor, null);
		setDropListener(canvas, edgeFlavor, null);
	}

	// ---------------------- how to set a drop target ------------------------

	/**
	 * Associates a listener with the given canvas and data flavor.
	 * Installs the drop target first if needed.
	 *
	 * @param canvas holds the JComponent that will get the drop target
	 * @param dataFlavor the listener will be associated with this data flavor
	 * @param listener the drop target listener that will be used for DnD operations or null to remove the drop target listener.
	 * @see #removeDropListener(Canvas, DataFlavor)
	 */
	public void setDropListener(final Canvas canvas, final DataFlavor dataFlavor, final DropTargetListener listener) {
		JComponent view = canvas.getCanvasComponent();
		FlavorDispatcher dispatcher = getDispatcher(view);
		// A null listener never installs a drop target. Without a dispatcher, removing a listener
		// does nothing.
		if(dispatcher==null && listener!=null) {
			installDropTarget(canvas);
			dispatcher = getDispatcher(view);
		}
        if(dispatcher!=null)dispatcher.registerListener(dataFlavor, listener);
	}
    
	public void removeDropListener(final Canvas canvas, final DataFlavor dataFlavor) {
		setDropListener(canvas, dataFlavor, null);
	}
    
    private FlavorDispatcher getDispatcher(JComponent view) {
		return (FlavorDispatcher) view.getClientProperty(MULTIPLEXER_KEY);
	}

	/**
	 * Computes a bounding box for the given node, enlarged by 10 on each side.
	 */
	protected Rectangle getDragBounds(DiagramNode node)
	{
		double dx = node.getX();
		double dy = node.getY();
		// Floor and ceil round outward, so fractional bounds stay covered. Example: x=3.4,
		// width=10.2 gives x=-7 and xmax=ceil(13.6)+10=24, a width of 31.
		int x = (int) Math.floor(dx) - 10;
		int xmax = (int) Math.ceil(dx + node.getWidth()) + 10;
		int y = (int) Math.floor(dy) - 10;
		int ymax = (int) Math.ceil(dy + node.getHeight()) + 10;
		return new Rectangle(x, y, xmax - x, ymax - y);
	}
	
	protected void paintNodeFeedback(Graphics2D g2d, DiagramNode node) {		
		EdgeDragMode.paintNodeBorder(g2d, node);
    }
    
    protected EdgeValidator findInputHandler(Canvas canvas) {    	
        EdgeValidator result = null;
        boolean debug = DiagramNode.debugFlag;
        // the last EdgeValidator among the canvas' tools
        for(Iterator it = canvas.toolIterator(); it.hasNext(); ) {
            AbstractTool2 tool = (AbstractTool2) it.next();
            if(tool instanceof EdgeValidator) {
            	if(debug) {
                	return (EdgeValidator)tool;
            	}
            	result = (EdgeValidator)tool;
            }
        }
        return result;
    }
    

    // ------------------ create and consume / dispatch DnD Transferables ------------------------------

    /**
     * Retrieves the transferable from the event, or null if the method
     * DropTargetDragEvent.getTransferable() is not available or fails.
     * @param	evt the drop target drag event
     * @return	the transferable
     */
    private Transferable fetchTransferable(DropTargetDragEvent evt) {
        Transferable t = null;
        // Every failure of the reflective call, including an Error, yields null.
        if(getTransferableMethod!=null) {
        	try {
				t = (Transferable) getTransferableMethod.invoke(evt);
			} catch (InvocationTargetException e) {
				t = null;
			} catch (IllegalAccessException e) {
				t = null;
			} catch(Exception e) {
				t = null;
			} catch(Error e) {
				t = null;
			}
        }
        return t;
    }

    /**
     * Adds a copy of the given node to the graph of the canvas.
     * @param canvas canvas to which the node is added to
     * @param node the dropped node
     * @param dx x-position of the node
     * @param dy y-position of the node
	 * @see #resolveNodeDrop(Canvas, DiagramNode, double, double)
     * @return true, if a node has been created, otherwise false
     */
    protected boolean dropNode(Canvas canvas, DiagramNode node, double dx, double dy) {
		if(resolveNodeDrop
	    	(
				canvas,
				node,
				dx,
				dy
	        ) != null) {
			// Labels are updated only when a node was created.
			canvas.getGraph().updateLabels();
			return true;
		}
		return false;
    }

	/**
	 * Creates a graph node for a copy of the given node, centered at the drop position
	 * (snapped to the grid if the canvas uses one). If the position hits a group node
	 * or a node inside a group, the new node is moved into that group.
	 * @return the created graph node
	 */
	protected Node3 resolveNodeDrop(Canvas canvas, DiagramNode droppedNode, double dx, double dy)
	{
		Graph g = canvas.getGraph();
		DiagramNode realizer = droppedNode.createCopy();
        if(canvas.isGridMode())
        {
            double gs = canvas.getGridResolution();
            // Rounds to the nearest grid multiple, with halves going up. With gs=10, dx=23 gives
            // 20 and dx=25 gives 30. DiagramNode.debugFlag restores the unsnapped center.
            realizer.setCenter(Math.floor(dx / gs + 0.5) * gs, Math.floor(dy / gs + 0.5) * gs);
            if(DiagramNode.debugFlag)
                realizer.setCenter(dx ,dy);
        } else
        {
            realizer.setCenter(dx ,dy);
        }
		GraphEditorHelper helper = canvas.getGraph().getEditorHelper();
		Node3 selected = null;
		if(helper != null)
		{
			// The hit test uses the unsnapped drop point, so the target group is the one under the
			// pointer.
			Hit hit = hitTest(canvas, dx, dy);
			Node3 node = hit.getHitNode();
			if(node != null)
			{
				if(helper.isGroupNode(node)) {
					selected = node;
				} else {
					selected = helper.getParentNode(node);					
				}
			}
		}
		if(selected != null)
		{
			// beginUpdate and endUpdate are both guarded by selected != null and must stay paired.
			g.beginUpdate();
		}		
        Node3 entity = resolveNodeTarget(g, realizer);
		if(selected != null)
		{
			moveNodeBetween(entity, selected);
			g.endUpdate();		
		}
		return entity;
	}
    
    private Hit hitTest(Canvas canvas, double dx, double dy) {
    	Hit hit;
    	if (canvas.getHitTester() == null) {
            hit =  new Hit(canvas, dx, dy, true, 4);
        } else {
			hit =  canvas.getHitTester().createHit(dx ,dy ,1, true);
        }
		return hit;
    }

	/**
	 * Creates the graph node for the given diagram node. Port nodes and edges
	 * are created through the editor helper's node pair.
	 */
	private Node3 resolveNodeTarget(Graph g, DiagramNode droppedNode)
	{
		boolean debug = DiagramNode.debugFlag;
		DiagramNode node = droppedNode;
		DiagramNode odd = droppedNode;
		// A composite node contributes its active node. The partner is the first of nodes 0 and 1
		// that is not the active node, moved to the active node's center. With a single node, the
		// partner is the active node itself.
		if(droppedNode instanceof CompositeNode)
		{
			CompositeNode gn = (CompositeNode) droppedNode;
			node = gn.getActiveNode();
			if(gn.getNodeCount() > 1)
			{
				odd = node == gn.getNode(0) ? gn.getNode(1) : gn.getNode(0);
				odd.setCenter(node.getCenterX(), node.getCenterY());
				if(debug)
					odd = node;
			} else
				odd = node;
		}
		GraphEditorHelper helper = g.getEditorHelper();
		// The node pair is used only when a helper exists, the active node is a PortNode or
		// PortEdge, and the prototypes are a NodePair. Otherwise the whole dropped node, composite
		// or not, goes to createNode.
		if(
			helper != null && (
				node instanceof PortNode ||
				node instanceof PortEdge) &&
			helper.getPrototypes() instanceof NodePair)
		{
			// temporarily replace the pair's nodes, restored afterwards
			NodePair pair = (NodePair) helper.getPrototypes();
			DiagramNode oldSource = pair.getFirst();
			DiagramNode oldTarget = pair.getSecond();
			g.beginUpdate();
			Node3 droppedNode3;
			// The cast requires the port node or port edge to be Flippable.
			if(((Flippable) node).isFlipped())
			{
				// Flipped nodes put the partner first and use createPrimaryNode. Unflipped nodes
				// put the active node first and use createSecondaryNode.
				pair.setFirst(odd);
				pair.setSecond(node);
				droppedNode3 = helper.createPrimaryNode(g);
				if(debug) {
					pair.setFirst(node);
					pair.setSecond(odd);
					droppedNode3 = helper.createSecondaryNode(g);
				}
			} else
			{
				pair.setFirst(node);
				pair.setSecond(odd);
				droppedNode3 = helper.createSecondaryNode(g);
			}
			g.endUpdate();
			// Restores the prototypes the helper had before the drop.
			pair.setSecond(oldTarget);
			pair.setFirst(oldSource);
			return droppedNode3;
		} else
		{
			// use default procedure
			return g.createNode(droppedNode);
		}

	}

	/**
	 * Makes the second node the parent of the first one. Updates of the
	 * parent's group are switched off while doing so.
	 */
	protected void moveNodeBetween(Node3 node, Node3 neighbor)
	{
		Graph g = (Graph) node.getGraph();
		GraphEditorHelper helper = GraphEditorHelper.of(g);
		Group group = null;
		if(neighbor != null)
			group = g.getRealizer(neighbor).getGroup(); 
		// The group is disabled only if it was enabled. It is re-enabled in finally, so a failing
		// setParentNode does not leave it off. A null neighbor touches no group.
		boolean re = group!=null && group.isEnabled();
		if(re) {
			// The neighbor is updated while its group is still enabled.
			g.updateNodes(new ElementList(neighbor).cursor());
			group.setEnabled(false);
		}
		try {
			helper.setParentNode(node, neighbor);
		} finally {
			if(re) {
				group.setEnabled(true);
			}
		}
	}

	/**
	 * Creates an edge to the node under the drop point by replaying synthetic mouse events through
	 * the canvas' EdgeValidator. Returns false unless a validator that can handle edges exists,
	 * has no child, has an EdgeCreator2, and a hit node is accepted.
	 */
	protected boolean dropEdge(Canvas canvas, EdgeRealizer dragEdge, double dx, double dy) {
    	
    	boolean debug = DiagramNode.debugFlag;
        EdgeValidator input = findInputHandler(canvas);        
        if(input != null && this.canHandle(input)) {
	        if(input.getChild()==null) {
	        	AbstractTool2 at = input.getEdgeCreator();
	        	if(at instanceof EdgeCreator2) {
					EdgeCreator2 edgeCreator = (EdgeCreator2) at;
					Graph jg = canvas.getGraph();
					// The default realizer is replaced by the dragged edge so the new edge takes
					// its form. It is restored on every path that returns true.
					EdgeRealizer factory = jg.getDefaultEdgeRealizer();
					if(dragEdge != null)
						jg.setDefaultEdgeRealizer(dragEdge);
					
					//find target node which the new edge should end at
					Node3 node;
					// Mouse events use component pixels, so the model point is converted to view
					// coordinates.
					Point p = new Point(canvas.toViewX(dx), canvas.toViewY(dy));
					// The canvas is lent only for the hit test and then cleared again.
					if(edgeCreator.canvas==null) {
						edgeCreator.canvas = canvas;
				        node = edgeCreator.getHit(dx, dy).getHitNode();
				        edgeCreator.canvas = null;
				        if(debug)
					        node = edgeCreator.getHit(dx, dy).getHitNode();
					} else {
						node = edgeCreator.getHit(dx, dy).getHitNode();			        
					}
					if(node != null && edgeCreator.acceptsTarget(node, dx, dy))
					{
						if(jg.isSelected(node)) {
							jg.setSelected(node, false);
						}
		                // Timestamps run from now-6 upward by one. The up to four events get now-6
		                // through now-3, in order.
		                long time = System.currentTimeMillis()-6;

		                input.mousePressed
		                (
		                	new MouseEvent
		                	(
		                		canvas.getCanvasComponent(), MouseEvent.MOUSE_PRESSED,
		                		time++,
		                		MouseEvent.BUTTON1_MASK,
				                p.x, p.y,   // x, y
				                0,    // click count
				                false, // popup
				                MouseEvent.BUTTON1
				            )
		                );
		                // The first drag moves 1000 pixels right and down of the press point;
		                // later events return to it.
		                input.mouseDragged
		                (
		                	new MouseEvent
		                	(
		                		canvas.getCanvasComponent(), MouseEvent.MOUSE_DRAGGED,
		                		time++,
		                		MouseEvent.BUTTON1_MASK,
				                p.x+1000, p.y+1000,   // x, y
				                0,    // click count
				                false // popup
				            )
		                );
		                // the edge creator has not become the active child: finish the gesture
		                if(input.getChild()!=edgeCreator) {
			                input.mouseDragged
			                (
			                	new MouseEvent
			                	(
			                		canvas.getCanvasComponent(), MouseEvent.MOUSE_DRAGGED,
			                		time++,
			                		MouseEvent.BUTTON1_MASK,
					                p.x, p.y,   // x, y
					                0,    // click count
					                false // popup
					            )
			                );
			                input.mouseReleased
			                (
			                	new MouseEvent
			                	(
			                		canvas.getCanvasComponent(), MouseEvent.MOUSE_RELEASED,
			                		time++,
			                		0,
					                p.x, p.y,   // x, y
					                0,    // click count
					                false, // popup
					                MouseEvent.BUTTON1
					            )
			                );
			                // The edge creator never became the child, so a release completes the
			                // gesture. DiagramNode.debugFlag continues into the final drag
			                // instead.
			                canvas.getGraph().updateLabels();
			                if(!debug) {
				                canvas.getGraph().setDefaultEdgeRealizer(factory);
				                return true;
			                }
		                }
		                input.mouseDragged
		                (
		                	new MouseEvent
		                	(
		                		canvas.getCanvasComponent(), MouseEvent.MOUSE_DRAGGED,
		                		time++,
		                		MouseEvent.BUTTON1_MASK,
				                p.x, p.y,   // x, y
				                0,    // click count
				                false // popup
				            )
		                );
		                // When the edge creator did take over, a drag back to p followed by
		                // deactivation ends the gesture without a release event.
		                edgeCreator.setActive(false);
		                canvas.getGraph().setDefaultEdgeRealizer(factory);
		                return true;
					}
					//not within reach of a node
					return false;
				}
	        }
        }
        return false;
    }
    
    /**
     * Indicates whether the given handler is able to connect new dropped edges
     */
	protected boolean canHandle(EdgeValidator input) {
		return input.isEdgeCreationEnabled();
	}

	/**
	 * Creates a new Transferable that holds the nodeFlavor.
	 */
	public Transferable createNodeTransferable(DiagramNode node) {
        String id=Long.toString(nextTransferId++);
        // Only the id travels in the transferable; the object itself is resolved through
        // transferMap by the same instance.
        transferMap.put(id,new WeakReference(node));
		dg itemData = new dg();
		itemData.value = id;
		return new ItemTransferable(itemData);
	}

	/**
	 * Creates a new Transferable that holds the edgeFlavor.
	 */
	public Transferable createEdgeTransferable(EdgeRealizer edge) {
        String id=Long.toString(nextTransferId++);
        transferMap.put(id,new WeakReference(edge));
		di elementData=new di();
		elementData.value=id;
		return new ElementTransferable(elementData);
  	}
    
    // ----------------------- helper ---------------------------------------
    
    static Class loadClass(String className){
		Class clazz=null;
		try {
			clazz=Class.forName(className);
		}
		catch(ClassNotFoundException e){
			// Converts the checked exception to an Error, so a missing class fails the static
			// initializer that asked for it.
			throw new NoClassDefFoundError(e.getMessage());
		}
		return clazz;
	}

	// accessors for the drag source listeners and drop handlers of this package

	static DropTargetListener assignDropListener(DropSupport owner, DropTargetListener listener)
	{
		owner.dropListener = listener;
		return listener;
	}

	static Object getDraggedObject(DropSupport owner)
	{
		return owner.draggedObject;
	}

	static Object assignDraggedObject(DropSupport owner, Object object)
	{
		owner.draggedObject = object;
		return object;
	}

	static DropTargetListener getDropListener(DropSupport owner)
	{
		return owner.dropListener;
	}

	static EditHandler settingsOf(DropSupport owner)
	{
		return owner.settings;
	}

	static Transferable transferableOf(DropSupport owner, DropTargetDragEvent evt)
	{
		return owner.fetchTransferable(evt);
	}
    
	static DataFlavor getNodeFlavor()
	{
		return nodeFlavor;
	}

	static DataFlavor getEdgeFlavor()
	{
		return edgeFlavor;	
	}

	static DataFlavor getDataFlavor()
	{
		return dataFlavor;
	}
}
