package com.welneria.obf.editor;

import com.welneria.obf.graph.model.CellIterator;
import com.welneria.obf.graph.model.Edge;
import com.welneria.obf.graph.model.EdgeList;
import com.welneria.obf.graph.model.Node;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.EventObject;

/** Implements a tool to edit a diagram on a drawing canvas.
  * Delegates behavior to subtools when the mouse is hovered, dragged, released, or hovered over a particular item, e.g. a node.
  */
public class EditMode extends Tool
{
    /** The hit result of the last press. */
    private ArrowStyle hitResult;
    /** False until the first onRelease call after a press. */
    private boolean armed;
    /** Defines what type of item was hit by the press. */
    private int hitType;
    /** The node hit by the last press. */
    protected Node hitNode;
    /** Not hitting anything. */
    static final int HIT_NONE = 0;
    /** Node not connected. */
    static final int HIT_NODE_CLICK = 1;
    /** Node connected. */
    static final int HIT_NODE_DRAG = 2;
    /** Handle not selected. */
    static final int HIT_SEGMENT_CLICK = 3;
    /** Handle selected. */
    static final int HIT_SEGMENT_DRAG = 4;
    /** Edge not selected. */
    static final int HIT_GROUP_CLICK = 5;
    /** Edge selected. */
    static final int HIT_GROUP_DRAG = 6;
    /** Resize handle. */
    static final int HIT_RESIZE = 7;
    /** Resize area (not on resize handle). */
    static final int HIT_RESIZE_DRAG = 8;
    /** Handle of a selectable node. */
    static final int HIT_OVERLAY = 9;
    /** Rotate hit. */
    static final int HIT_RT = 10;

    /** Last pressed coordinates. */
    private double pressX, pressY;

    /** Default cursor. */
    private Cursor cursor = Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );
    /** Tool run on a click when not in double-click mode. */
    protected Tool clickTool;
    /** Tool run when a handle of a selectable node is hit. */
    protected Tool overlayTool;
    /** Tool run when empty space or a node that cannot be dragged is hit. */
    protected Tool dragTool;
    /** Targeted tool when a node is hit. */
    protected Tool nodeTool;
    /** Targeted tool when mouse moves and hits an item. */
    protected Tool moveTool;
    /** Targeted tool when mouse moves and hits a resize handle or a resizable item. */
    protected Tool resizeTool;
    /**  Targeted tool when the mouse moves and hits a rotate handle. */
    protected Tool rotateTool;
    /** Tool that double clicks on nodes are handed to. */
    protected Tool dragAndDropTool;
    /** Tool run on a click in double-click mode. */
    protected Tool doubleClickTool;
    /** Connector behavior. */
    protected Connector connector;

    /** True if the handles of selectable nodes can be used. */
    boolean allowSelect = true;
    /** True if the move tool can be used. */
    boolean allowDrop = true;
    /** True if single-click behavior is enabled. */
    boolean allowSingleClick = true;
    /** True if drag and drop is allowed. */
    boolean allowDragAndDrop = true;
    /** True if tooltips are enabled. */
    boolean tooltipsEnabled = false;
    /** True if edge tooltips are enabled */
    boolean nameTooltipsEnabled = false;
    /** True if pressing on an unconnected node hands over to the node tool */
    boolean allowDrag = true;
    /** True if edges can be dragged out; also passed to the node tool */
    boolean allowGrid = true;
    /** True if link mode is enabled */
    boolean allowLink = true;
    /** True if nodes can be created on empty space */
    boolean allowMove = true;
    /** True if shapes can be resized */
    boolean allowResize = true;
    /** True if shapes can be rotated. */
    boolean allowRotate = true;
    /** True if node names are automatically assigned when a node is first created. */
    boolean autoLabel = true;

    /** Default constructor. */
    public EditMode()
    {
        setName( "EDIT_MODE" );

        initTools();
    }

    /** Creates the mode for a particular editor. */
    public EditMode( Editor editor )
    {
        super( editor );

        setName( "EDIT_MODE" );

        initTools();
    }

    /** Creates tools defining behavior for particular operations. */
    private void initTools()
    {
        // Every tool is created through an overridable factory so subclasses can replace it; the
        // click and drag-and-drop factories return null by default.
        overlayTool = createOverlayTool();
        dragTool = createDragTool();
        nodeTool = createNodeTool();
        moveTool = createMoveTool();
        resizeTool = createResizeTool();
        rotateTool = createRotateTool();
        clickTool = createClickTool();
        dragAndDropTool = createDragAndDropTool();
        doubleClickTool = createDoubleClickTool();
        connector = createConnector();
    }

    /** Creates a tool to be used if a handle of a selectable node is hit.
      * The default implementation returns an instance of {@link ResizeTool2}.
      */
    protected Tool createOverlayTool() { return new ResizeTool2(); }
    /** Creates a connector that handles connections.
      * The default implementation returns an instance of {@link Connector}.
      */
    protected Connector createConnector(){ return new Connector(); }
    /** Creates the rotate tool.
      * The default implementation returns an instance of {@link PointDragTool}.
      */
    protected Tool createRotateTool(){ return new PointDragTool(); }
    /** Creates the double click tool.
      * The default tool returns an instance of {@link DoubleClickTool}.
      */
    protected Tool createDoubleClickTool(){ return new DoubleClickTool(); }
    /** Creates the resize tool.
      * The default tool returns an instance of {@link ResizeTool}.
      */
    protected Tool createResizeTool(){ return new ResizeTool(); }
    /** Creates the move tool, which moves an item by dragging it to
      * a new location.  Subclasses can override this method to change
      * the behavior of dragging items within the editor and on the
      * diagram.
      *
      * <p>The default move tool is an instance of {@link MoveTool}.
      */
    protected Tool createMoveTool(){ return new MoveTool(); }
    /** Creates the node tool, which is activated when a node is hit.
      * The default tool returns an instance of {@link NodeTool}.
      */
    protected Tool createNodeTool() { return new NodeTool(); }
    /** Creates the drag tool.
      * The default tool returns an instance of {@link RectSelectTool}.
      */
    protected Tool createDragTool() { return new RectSelectTool(); }
    /** Creates the click tool.  */
    protected Tool createClickTool() { return null; }
    /** Creates the drag and drop tool.  */
    protected Tool createDragAndDropTool(){ return null; }

    @Override
    public void setActive( boolean active )
    {
        super.setActive( active );
        if( active )
        {
            // Entering the mode sets scroll steps of 20 and 30, applies the base cursor and
            // redraws the view.
            editor.setScrollIncrements( 20, 30 );
            editor.setViewCursor( getCursor() );
            editor.updateView();
        }
    }

    /** If true, nodes created on empty space with an empty label get the next node id as text. */
    public void setAutoLabel( boolean autoLabel ){ this.autoLabel = autoLabel; }

    /** Allows nodes to be created on empty space.
      * @see #isAllowMove()
      */
    public void setAllowMove( boolean allowMove ){ this.allowMove = allowMove; }
    /** Allows double clicks on nodes to be handed to the drag and drop tool.
      * @see #isAllowDragAndDrop()
      */
    public void setAllowDragAndDrop( boolean allowDrag ){ this.allowDragAndDrop = allowDrag; }
    /** Allows a press on an unconnected node to hand over to the node tool.
      * @see #isAllowDrag()
      */
    public void setAllowDrag( boolean allowDrag ){ this.allowDrag = allowDrag; }
    /** Allows edges to be dragged out; the value is also passed to a {@link NodeTool}.
      * The default is true.
      */
    public void setAllowGrid( boolean allowGrid )
    {
        this.allowGrid = allowGrid;

        // The value is passed on only when the node tool is a NodeTool; other node tools keep
        // their own setting.
        if( nodeTool instanceof NodeTool )
        {
            ((NodeTool) nodeTool).setAllowGrid( allowGrid );
        }
    }

    /** Allows the move tool to be used. */
    public void setAllowDrop( boolean allowDrop )
    {
        this.allowDrop = allowDrop;
    }

    /** True if objects can be resized. */
    public void setAllowResize( boolean allowResize )
    {
        this.allowResize = allowResize;
    }

    /** Allows shapes to be rotated. */
    public void setAllowRotate( boolean allowRotate )
    {
        this.allowRotate = allowRotate;
    }

    /** Enables single-click behavior.
      * The default is true.
      */
    public void setAllowSingleClick( boolean allowSingleClick )
    {
        this.allowSingleClick = allowSingleClick;
    }

    /** Allows the handles of selectable nodes to be used. */
    public void setAllowSelect( boolean allowSelect )
    {
        this.allowSelect = allowSelect;
    }

    /** True if creating links is allowed. */
    public void setAllowLink( boolean allow )
    {
        this.allowLink = allow;
    }

    /** True if nodes can be created on empty space.
      * @see #setAllowMove(boolean)
      */
    public boolean isAllowMove(){ return allowMove; }
    /** True if drag and drop is allowed.
      * @see #setAllowDragAndDrop(boolean)
      */
    public boolean isAllowDragAndDrop(){ return allowDragAndDrop; }
    /** True if a press on an unconnected node hands over to the node tool.
      * @see #setAllowDrag(boolean)
      */
    public boolean isAllowDrag(){ return allowDrag; }
    /** True if edges can be dragged out. */
    public boolean isAllowGrid(){ return allowGrid; }
    /** True if objects can be resized. */
    public boolean isAllowResize(){ return allowResize; }
    /** True if objects can be rotated. */
    public boolean isAllowRotate(){ return allowRotate; }
    /** True if creating links is allowed. */
    public boolean isAllowLink(){ return allowLink; }
    /** True if the move tool can be used. */
    public boolean isAllowDrop(){ return allowDrop; }
    /** True if single click is allowed and no click tool is set. */
    public boolean isDoubleClickMode(){ return allowSingleClick && clickTool == null; }
    /** True if the handles of selectable nodes can be used. */
    public boolean isAllowSelect(){ return allowSelect; }

    /** True if tooltips are enabled. */
    public void setTooltipsEnabled( boolean toolTipsEnabled )
    {
        this.tooltipsEnabled = toolTipsEnabled;
        // Turning tooltips off clears any tooltip currently shown; editor may still be null when
        // the mode has no editor yet.
        if( !this.tooltipsEnabled && editor != null )
            editor.setToolTipText( null );
    }
    /** @see #tooltipsEnabled */
    public boolean isTooltipsEnabled(){ return tooltipsEnabled; }

    /** True if edge tooltips are enabled. */
    public void setNameTooltipsEnabled( boolean nameTooltipsEnabled )
    {
        this.nameTooltipsEnabled = nameTooltipsEnabled;
        // Only the general tooltip flag is checked here, so the tip is cleared whenever
        // tooltipsEnabled is off.
        if( !tooltipsEnabled && editor != null )
            editor.setToolTipText( null );
    }
    /** @see #nameTooltipsEnabled */
    public boolean isNameTooltipsEnabled(){ return nameTooltipsEnabled; }

    /** The drag and drop tool.
      * @see DropTool
      */
    public Tool getDragAndDropTool()
    {
        return dragAndDropTool;
    }

    /** The drop tool.
      * @see DropTool
      */
    public void setDragAndDropTool( Tool dropTool )
    {
        this.dragAndDropTool = dropTool;
    }

    /** The click tool, run on a click when not in double-click mode. */
    public Tool getClickTool()
    {
        return clickTool;
    }

    /** The single-click tool. */
    public void setClickTool( Tool tool )
    {
        this.clickTool = tool;
    }

    /** Returns the move tool.
      * The default tool is a MoveTool, which can be used to move
      * segments and nodes once they are created.
      *
      * @see #createMoveTool()
      * @see #getConnector()
      */
    public Tool getMoveTool(){ return moveTool; }
    /** Sets the move tool.
      * @see #getMoveTool()
      */
    public void setMoveTool( Tool moveTool ){ this.moveTool = moveTool; }

    /** Returns the connector.
      *
      * @see #createConnector()
      * @see #getMoveTool()
      */
    public Connector getConnector(){ return connector; }
    /** Sets the connector.
      * @see #getConnector()
      */
    public void setConnector( Connector connector ){ this.connector = connector; }

    /** Returns the tool activated when a node is hit.
      * <p>
      * @see #setNodeTool(Tool)
      * @see #createNodeTool()
      */
    public Tool getNodeTool(){ return nodeTool; }
    public void setNodeTool( Tool nodeTool ){ this.nodeTool = nodeTool; }
    /** Returns the tool activated on empty space or on a node that cannot be dragged.
      * <p>
      * @see #setDragTool(Tool)
      * @see #createDragTool()
      */
    public Tool getDragTool(){ return dragTool; }
    public void setDragTool( Tool dragTool ){ this.dragTool = dragTool; }

    public void onPress( double x, double y )
    {
        beginPress( x, y, false );
    }

    public void onPressDouble( double x, double y )
    {
        beginPress( x, y, true );
    }

    public void onDrag( double x, double y )
    {
        Diagram diagram = getDiagram();

        // call method depending on hit
        if( !armed )
        {
            switch( hitType )
            {
            // A drag on empty space is treated as a press for node creation, with release false.
            case HIT_NONE: handleCreate( diagram, x, y, false ); break;
            case HIT_NODE_CLICK: handleNode( diagram, getLastHit().getNode(), false, x, y, false ); break;
            case HIT_NODE_DRAG: handleNode( diagram, getLastHit().getNode(), true, x, y, false ); break;
            case HIT_SEGMENT_CLICK: handleSegment( diagram, getLastHit().getHandle(), false, x, y, false ); break;
            case HIT_SEGMENT_DRAG: handleSegment( diagram, getLastHit().getHandle(), true, x, y, false ); break;
            case HIT_GROUP_CLICK: handleGroup( diagram, getLastHit().getEdge(), false, x, y, false ); break;
            case HIT_GROUP_DRAG: handleGroup( diagram, getLastHit().getEdge(), true, x, y, false ); break;
            }
        }
    }

    public void onDragEnd( double x, double y )
    {
        Diagram diagram = getDiagram();

        // call method depending on hit
        if( !armed )
        {
            // Mirrors onDrag with release true, so handlers finish their selection work at drag
            // end.
            switch( hitType )
            {
            case HIT_NONE: handleCreate( diagram, x, y, true ); break;
            case HIT_NODE_CLICK: handleNode( diagram, getLastHit().getNode(), false, x, y, true ); break;
            case HIT_NODE_DRAG: handleNode( diagram, getLastHit().getNode(), true, x, y, true ); break;
            case HIT_GROUP_CLICK: handleGroup( diagram, getLastHit().getEdge(), false, x, y, true ); break;
            case HIT_GROUP_DRAG: handleGroup( diagram, getLastHit().getEdge(), true, x, y, true ); break;
            case HIT_SEGMENT_CLICK: handleSegment( diagram, getLastHit().getHandle(), false, x, y, true ); break;
            case HIT_SEGMENT_DRAG: handleSegment( diagram, getLastHit().getHandle(), true, x, y, true ); break;
            }
        }
    }

    /** Handles mouse press or release on a node.
      * @param diagram The diagram to modify.
      * @param node The node being clicked/released/dragged.
      * @param drag True if the node has been dragged.
      * @param x The x-position.
      * @param y The y-position.
      * @param release True if the tool currently has been released.
      */
    protected void handleNode( Diagram diagram, Node node, boolean drag, double x, double y, boolean release )
    {
        // On release a dragged node is toggled, and a plain click adds it only when multi-select
        // is off.
        if( release )
        {
            if( drag )
                Selection.toggle( diagram, getLastHit().getNode() );
            else if( !diagram.getMultiSelect().get() )
                Selection.add( diagram, getLastHit().getNode() );
            diagram.refresh();
        }
        else
        {
            // The hook runs before the selection changes so subclasses see the selection as it was
            // before the press.
            beforeNodeAction( node );
            if( !drag )
            {
                // Without a drag, the press replaces the selection with this node alone.
                diagram.clearSelection();
                Selection.add( diagram, node );
                diagram.refresh();
            }
        }
    }

    /** Handles mouse press or release on a handle.
      * @param diagram The diagram to modify.
      * @param handle The handle being clicked/released/dragged.
      * @param drag True if the handle has been dragged.
      * @param x The x-position.
      * @param y The y-position.
      * @param release True if the tool currently has been released.
      */
    protected void handleSegment( Diagram diagram, Handle handle, boolean drag, double x, double y, boolean release )
    {
        if( release )
        {
            // A dragged handle ends deselected once released.
            if( drag )
                handle.setSelected( false );
            else
            {
                // With multi-select the handle's item is toggled; otherwise the handle is simply
                // selected.
                if( diagram.getMultiSelect().get() )
                    diagram.setSelected(handle.getItem(), !diagram.isSelected( handle.getItem() ) );
                else
                    handle.setSelected( true );
            }
            diagram.refresh();
        }
        else if( !drag )
        {
            diagram.clearSelection();
            handle.setSelected( true );
            diagram.refresh();
        }
    }

    /** Handles mouse press or release on an edge.
      * @param diagram The diagram to modify.
      * @param edge The edge being clicked/released/dragged.
      * @param drag True if the edge has been dragged.
      * @param x The x-position.
      * @param y The y-position.
      * @param release True if the tool currently has been released.
      */
    protected void handleGroup( Diagram diagram, Edge edge, boolean drag, double x, double y, boolean release )
    {
        if( release )
        {
            if( drag )
                diagram.setSelected( edge, false );
            else
            {
                // with no nodes and no edges to iterate, select the last hit edge
                boolean n = diagram.getNodeIterator().hasNext();
                boolean e = diagram.getEdgeIterator().hasNext();
                if( !n && !e )
                    diagram.setSelected( getLastHit().getEdge(), true );
                else
                {
                    // This toggles whether all segments of this edge are selected or not
                    BaseEdge ls = diagram.getLinkState( edge );
                    // A link state with no segments is left as it was.
                    if( ls.size() > 0 )
                    {
                        int nSelected = 0;

                        for( ItemIterator iter = ls.iterator(); iter.hasNext(); iter.next() )
                            if( iter.current().isSelected() )
                                nSelected++;

                        // Example: with 2 of 3 segments selected, selectAll is true and all 3
                        // become selected; with 3 of 3, all are cleared.
                        boolean selectAll = ( nSelected != ls.size() );
                        for( ItemIterator iter = ls.iterator(); iter.hasNext(); iter.next() )
                            iter.current().setSelected( selectAll );
                    }
                }
            }
            diagram.refresh();
        }
        else if( !drag )
        {
            diagram.clearSelection();
            diagram.setSelected( edge, true );
            diagram.refresh();
        }
    }

    /** Handles mouse press or release on empty space.
      * @param diagram The diagram to modify.
      * @param x The x-position.
      * @param y The y-position.
      * @param release True if the tool currently has been released.
      */
    protected void handleCreate( Diagram diagram, double x, double y, boolean release )
    {
        // Only the press path acts; a release on empty space does nothing here.
        if( !( release ) )
        {
            // Without a diagram drag the press just clears the selection; nodes are created only
            // during a drag.
            if( !( diagram.isDragging() ) )
            {
                diagram.clearSelection();
                diagram.refresh();
            }
            else
            {
                // Nodes are only created if allowMove is on.
                if( !( isAllowMove() ) )
                    return;

                // create a new node at the location
                setLocked( true );
                Node node = createAt( diagram, x, y );
                if( node != null )
                {
                    diagram.refresh();
                    onNodeCreated( node );
                }
                setLocked( false );
            }
        }
    }

    public void onRelease( double x, double y )
    {
        Diagram diagram = getDiagram();

        // The hit test is repeated at the release point, but the dispatch below still uses hitType
        // and hitResult from the press.
        hitTest(x, y);

        // true only on the first call after a press
        final boolean wasArmed = !armed;
        armed = true;

        switch( hitType )
        {
        // Empty space: delegate to the drag tool
        case HIT_NONE:
            if( getDragTool() != null )
            {
                runTool( getDragTool(), pressEvent, dragEvent );
            }
            break;

        // Actions on nodes
        case HIT_NODE_CLICK:

            // If the node cannot be dragged, delegate to drag tool
            if( !( canDragNode( pressEvent, dragEvent ) ) && getDragTool() != null )
            {
                runTool( getDragTool(), pressEvent, dragEvent );
                break;
            }

            // Otherwise, if allowed, delegate to node tool
            if( isAllowDrag() && getNodeTool() != null )
            {
                runTool( getNodeTool(), pressEvent, dragEvent );
                break;
            }

            // Otherwise, select the node and delegate to move tool

            if( !( isAllowDrag() ) && wasArmed )
            {
                // replace selection
                diagram.clearSelection();
                // add hit node to selection
                Selection.add( diagram, hitResult.getNode() );

                // If drop enabled, delegate to move tool
                if( isAllowDrop() && moveTool != null )
                {
                    runTool( moveTool, pressEvent, dragEvent );
                }
            }
            break;

        case HIT_NODE_DRAG:
            // delegate to move tool
            if( wasArmed && !diagram.isDragging() && isAllowDrop() && moveTool != null )
                runTool( moveTool, pressEvent, dragEvent );
            break;

        case HIT_SEGMENT_CLICK:
            if( wasArmed )
            {
                // The empty begin/end update pair runs before the handle is selected, so the
                // update cycle is closed before the move tool starts.
                diagram.beginUpdate();
                diagram.endUpdate();
                hitResult.getHandle().setSelected( true );
                // delegate to move tool
                if( isAllowDrop() && moveTool != null )
                    runTool( moveTool, pressEvent, dragEvent );
            }
            break;

        case HIT_SEGMENT_DRAG:
            // delegate to move tool
            if( wasArmed && !diagram.isDragging() && isAllowDrop() && moveTool != null )
                runTool( moveTool, pressEvent, dragEvent );
            break;

        // Edges: select the handle at the press point and move it
        case HIT_GROUP_CLICK:
        case HIT_GROUP_DRAG:
            // Edges are dragged out only with allowGrid on; both the selected and the unselected
            // edge cases take this path.
            if( wasArmed && allowGrid )
            {
                // Deselect everything in the diagram
                diagram.clearSelection();
                diagram.refresh();
                // drag the link out
                final Edge edge = hitResult.getEdge();
                // A connector built from the hit edge is installed on the diagram before the
                // handle at the original press point is looked up.
                diagram.setConnector( new EdgeList(edge).createConnector() );
                // The press coordinates are used, not the release coordinates, so the handle is
                // the one under the original press.
                Handle h = findItem( diagram, edge, pressX, pressY );

                // When no handle of the edge lies at the press point, nothing is selected and the
                // move tool is not run.
                if( h != null )
                {
                    h.setSelected( true );
                    onEdgeCreated( diagram, edge, h, pressX, pressY );

                    if( isAllowDrop() )
                        runTool( moveTool, pressEvent, dragEvent );
                }
            }
            break;

        // Resizing
        case HIT_RESIZE:
            // The selection is cleared before resizing so the resize tool starts from an empty
            // selection.
            if( wasArmed && isAllowResize() && resizeTool != null )
            {
                diagram.clearSelection();
                runTool( resizeTool, pressEvent, dragEvent );
            }
            break;

        // Resize by dragging
        case HIT_RESIZE_DRAG:
            if(wasArmed && isAllowResize() && resizeTool != null )
            {
                diagram.clearSelection();
                runTool( resizeTool, pressEvent, dragEvent );
            }
            break;

        // A handle of a selectable node is hit.  Hand over the control
        // to the overlay tool
        case HIT_OVERLAY:
            // Overlay hits are not gated by wasArmed, so every release after the press runs the
            // overlay tool again.
            if( overlayTool != null )
                runTool( overlayTool, pressEvent, dragEvent );
            break;

        // Rotate the item
        case HIT_RT:
            // Rotate hits are likewise run on every release, not only on the first one.
            if( isAllowRotate() && rotateTool != null )
                runTool( rotateTool, pressEvent, dragEvent );
            break;
        }
    }

    /** Returns the handle of the edge at the given point.
      * @param diagram The diagram to modify.
      * @param edge The edge to which the handle must belong.
      * @param x The x-position.
      * @param y The y-position.
      */
    protected Handle findItem( Diagram diagram, Edge edge, double x, double y )
    {
        BaseEdge bs = diagram.getLinkState( edge );
        return bs.handleAt( x, y );
    }

    /** Creates a node at the given coordinates.
      * If auto labelling is on and the node has a label with empty text,
      * the next node id is used as its text.
      */
    protected Node createAt( Diagram g, double x, double y )
    {
        // The coordinates are snapped before the node is created, so the node is placed on the
        // snapped point, not the raw pointer.
        Node node = g.createNode( snapX(x), snapY(y) );

        // set the default text to this node's label
        if( autoLabel )
        {
            CellView state = g.getCellState( node );
            // The id is used as text only when the cell has at least one label and its text is
            // currently empty, so existing text is never overwritten.
            if( state.getLabelCount() > 0 )
            {
                if( "".equals( g.getText( node ) ) )
                    g.setLabelText( node, Integer.toString( g.nextNodeId() ) );
            }
        }
        g.refresh();
        return node;
    }

    public void onClick( double x, double y )
    {
        // Double-click mode means single clicks are allowed and no click tool is set; in that case
        // the double-click tool handles the click.
        if( isDoubleClickMode() )
        {
            if( doubleClickTool != null )
                runTool( doubleClickTool, pressEvent, null );
        }
        else
        {
            Tool tool = getClickTool();
            if( tool != null )
                runTool( tool, pressEvent, null );
        }
    }

    /** Updates the tooltip and the cursor for the item under the pointer,
      * or hands over to the connector if one of its arrows is there.
      */
    public void onHover( double x, double y )
    {
        Diagram diagram = getDiagram();

        ArrowStyle hit = hitTest( x, y);
        CellIterator nodesIter = diagram.getNodeIterator();
        Connector connector = getConnector();

        // If an arrow of the connector is under the pointer, hand over to the connector
        if( isAllowLink() && connector != null )
        {
            Arrow conn = connector.findArrow( editor, x, y, hit );
            if( conn != null )
            {
                connector.removeArrow( conn );
                editor.setToolTipText( null );
                editor.setViewCursor( getCursor() );
                updateConnector( connector, null, null, null );
                connector.mouseMoved( moveEvent );
                return;
            }
        }

        // set the tooltips
        if( isNameTooltipsEnabled() || isTooltipsEnabled() )
        {
            String tip = null;
            if( hit.getNode() != null )
            {
                if( isTooltipsEnabled() )
                    tip = getNodeTooltip( hit.getNode() );
            }
            else if( hit.getEdge() != null && isNameTooltipsEnabled() )
                tip = getGroupTooltip( hit.getEdge() );
            // An empty tooltip string is turned into null so that no blank tooltip is shown.
            if( tip != null && tip.length() < 1 )
                tip = null;
            editor.setToolTipText( tip );
        }

        // move cursor over the area of a node
        if( isAllowDrop() )
        {
            // This loop advances the shared iterator only when no node contains the point, so the
            // later selectable-handle loop calls reset first.
            while( nodesIter.hasNext() )
            {
                CellView state = diagram.getCellState( nodesIter.id() );
                if( state.containsPoint( x, y ) )
                {
                    editor.setViewCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
                    return;
                }

                nodesIter.next();
            }
        }

        // If an edge is hit, set appropriate cursor
        if( isAllowGrid() && hit.getEdge() != null )
        {
            editor.setViewCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            return;
        }

        // If a handle of a node is hit, set appropriate cursor
        // for the targeted area.
        if( isAllowSelect() )
        {
            for( nodesIter.reset(); nodesIter.hasNext(); nodesIter.next() )
            {
                CellView state = diagram.getCellState( (Node) nodesIter.current() );
                // A hitAt value other than 8 means a handle was hit; the same value then selects
                // the resize cursor.
                if( state.hitAt( x, y ) != 8 )
                {
                    editor.setViewCursor( ResizeTool2.cursorFor(state.hitAt( x, y ) ) );
                    return;
                }
            }
        }

        // If an object has a rotate handle, set cursor appropriate
        if( isAllowRotate() && hit.getRotateHandle() != null )
        {
            // The move cursor is used only for a PointDragTool; any other rotate tool leaves the
            // cursor unchanged, and the method still returns.
            if( getRotateTool() instanceof PointDragTool )
            {
                editor.setViewCursor( ((PointDragTool) getRotateTool()).getMoveCursor() );
            }
            return;
        }

        // Otherwise, set default cursor
        editor.setViewCursor( getCursor() );
    }

    public void onDoubleClick( double x, double y )
    {
        // A drag-and-drop tool that is already active is not started again.
        if( allowDragAndDrop && dragAndDropTool != null && !dragAndDropTool.isActive() )
        {
            Node node = hitTest( x, y ).getNode();
            if( node != null )
            {
                // isDoubleClick decides using the release event's click count, so the node must be
                // released on a second click.
                if( isDoubleClick( node, pressEvent, clickEvent, releaseEvent ) )
                    handleDrop( node, releaseEvent );
            }
        }
    }

    /** Removes the provided connection.
      * This method will attempt to remove the arrow from the connector.  If successful,
      * the connector is run.
      */
    public boolean removeConnection( Arrow arrow )
    {
        boolean deleted = false;

        // Without an arrow, linking off or no connector, nothing is removed and false is returned.
        if( arrow != null && isAllowLink() && connector != null )
            deleted = connector.removeArrow( arrow );

        // The connector is run only after it has actually removed an arrow.
        if( deleted )
            runTool( connector, null, null );

        return deleted;
    }

    /** Prepares to handle the press event. */
    private void beginPress( double x, double y, boolean doubleClick )
    {
        // The hit result, press point and hit type set here are what onDrag, onDragEnd and
        // onRelease dispatch on, so each press overwrites the state of the previous one.
        hitResult = hitTest( x, y );

        // Clearing armed makes the next onRelease see wasArmed as true, so the one-shot hand-overs
        // in onRelease run once per press; onDrag and onDragEnd also act only while armed is
        // false, that is, before the first release.
        this.armed = false;
        this.pressX = x;
        this.pressY = y;

        Diagram diagram = getDiagram();

        // a handle of a selectable node takes precedence
        if( isAllowSelect() )
        {
            // Handles of selectable cells are checked before any other hit, so a handle lying over
            // a node, edge or rotate handle always yields HIT_OVERLAY.
            for( CellIterator nodeIter = diagram.getCellIterator(); nodeIter.hasNext(); nodeIter.next() )
            {
                CellView state = diagram.getCellState( nodeIter.id() );
                // A hitAt result of 8 is treated as "no handle here"; onHover uses the same test,
                // so the press and hover outcomes agree.
                if( state.isSelectable() && state.hitAt( x, y ) != 8 )
                {
                    hitType = HIT_OVERLAY;
                    return;
                }
            }
        }

        // rotate handle
        if( hitResult.getRotateHandle() != null )
        {
            hitType = HIT_RT;
            return;
        }

        // set the known hit item
        hitNode = hitResult.getNode();
        // A node takes precedence over handles, edges and resize areas; connected nodes map to
        // HIT_NODE_DRAG, unconnected ones to HIT_NODE_CLICK.
        if( hitNode != null )
        {
            if( diagram.isConnected( hitNode ) )
                hitType = HIT_NODE_DRAG;
            else
                hitType = HIT_NODE_CLICK;
            return;
        }

        Handle handle = hitResult.getHandle();
        // A handle already selected at press time maps to the DRAG variant, an unselected one to
        // CLICK.
        if( handle != null )
        {
            if( handle.isSelected() )
                hitType = HIT_SEGMENT_DRAG;
            else
                hitType = HIT_SEGMENT_CLICK;
            return;
        }

        Edge edge = hitResult.getEdge();
        // An edge that is already selected at press time maps to HIT_GROUP_DRAG, otherwise to
        // HIT_GROUP_CLICK.
        if( edge != null )
        {
            if( diagram.isSelected( edge ) )
                hitType = HIT_GROUP_DRAG;
            else
                hitType = HIT_GROUP_CLICK;
            return;
        }

        // resize handle
        if( hitResult.getResizeHandle() != null )
        {
            hitType = HIT_RESIZE;
            return;
        }

        // resize area
        if( hitResult.getResizeArea() != null )
        {
            hitType = HIT_RESIZE_DRAG;
            return;
        }

        // Reached only when nothing else matched; onDrag and onDragEnd then route to handleCreate
        // and onRelease to the drag tool.
        hitType = HIT_NONE;
    }

    /** Returns the tooltip text for a node.  This method is called if tooltips are enabled and
      * the mouse is over a node. */
    protected String getNodeTooltip( Node node )
    {
        return getDiagram().getText( node );
    }

    /** Returns the tooltip text for an edge: the text of its first label, if any. */
    protected String getGroupTooltip( Edge edge )
    {
        BaseEdge bs = getDiagram().getLinkState( edge );

        if( bs.labelCount() > 0 )
            return bs.getLabel( 0 ).getText();
        return null;
    }

    /** Called when a node has been created.
      * This method allows default properties of a node to be set.
      */
    protected void onNodeCreated( Node node )
    {
    }

    /** Called after a handle of a dragged-out edge has been selected. */
    protected void onEdgeCreated( Diagram diagram, Edge edge, Handle h, double x, double y )
    {
    }

    /** Called when a node is pressed, before the selection changes. */
    protected void beforeNodeAction( Node node )
    {
    }

    /** Returns the tool activated for double click.
      * <p>
      * @see #setDoubleClickTool(Tool)
      * @see #createDoubleClickTool()
      * <p>
      */
    public Tool getDoubleClickTool(){ return doubleClickTool; }

    /** Returns the tool activated when a node is resized.
      * <p>
      * @see #setResizeTool(Tool)
      * @see #createResizeTool()
      */
    public Tool getResizeTool(){ return resizeTool; }

    public void setDoubleClickTool( Tool doubleClickTool ){ this.doubleClickTool = doubleClickTool; }
    public void setResizeTool( Tool resizeTool ){ this.resizeTool = resizeTool; }

    /** Returns the tool activated by the rotate handle.
      * <p>
      * @see #setRotateTool(Tool)
      * @see #createRotateTool()
      * <p>
      */
    public Tool getRotateTool(){ return rotateTool; }
    /** Sets the rotate tool, activated by rotate handle.
      * <p>
      * @see #getRotateTool()
      */
    public void setRotateTool( Tool rotateTool ){ this.rotateTool = rotateTool; }

    /** Returns the overlay tool, used when a handle of a selectable node is hit.
      * <p>
      * @see #setOverlayTool(Tool)
      * @see #createOverlayTool()
      * <p>
      */
    public Tool getOverlayTool(){ return overlayTool; }
    /** Sets the overlay tool.
      * @see #getOverlayTool()
      */
    public void setOverlayTool( Tool overlayTool ){ this.overlayTool = overlayTool; }

    /** Determines if the node hit by the press can be dragged.
      * Returns true if a node was hit and it is not connected.
      * @param press The initial press event
      * @param drag The drag event
      */
    protected boolean canDragNode( MouseEvent press, MouseEvent drag ){ return hitNode != null && press != null ? !getDiagram().isConnected(hitNode) : false; }

    /** Determines whether a double click has been made on a node.
      * By default the release must report two clicks.
      * @param node The node that has been double clicked
      * @param press The initial mouse press.
      * @param click The second press and release.
      * @param release The final release of the click.
      */
    protected boolean isDoubleClick(
        Node node,
        MouseEvent press,
        MouseEvent click,
        MouseEvent release )
    {
        // Exactly two clicks counts; a third rapid click reports three and is not treated as a
        // double click.
        return release.getClickCount() == 2;
    }

    /** Returns the cursor representing this mode's base appearance.
      * It is set when this mode is activated and when no other cursor applies to the
      * item under the pointer.
      * <p>
      * @see #setCursor(Cursor)
      * <p>
      */
    public Cursor getCursor(){ return cursor; }

    /** Sets the base cursor.
      * @see #getCursor()
      * */
    public void setCursor( Cursor cursor ){ this.cursor = cursor; }

    /** Handles a drop on a node.  By default, the drop is passed on to the drop tool, if any. */
    protected boolean handleDrop( Node node, EventObject drop )
    {
        if( allowDragAndDrop && dragAndDropTool != null )
        {
            // delegate to the drop tool, if it accepts the node
            if( dragAndDropTool instanceof DropTool )
            {
                DropTool dropTool = (DropTool) dragAndDropTool;
                // Nodes the drop tool does not accept fall through and return false.
                if( dropTool.accepts( node ) )
                {
                    runTool( dropTool, null, null );
                    // The tool is started before dropOn; if the drop is refused, it is reset and
                    // false is returned.
                    if( dropTool.dropOn( node, drop ) )
                    {
                        return true;
                    }
                    // Otherwise, reset the drop tool.
                    dropTool.reset();
                }
            }
            // Otherwise just run the tool
            else
            {
                // A drag-and-drop tool that is not a DropTool is run for any node and always
                // counts as handled.
                runTool( dragAndDropTool, null, null );
                return true;
            }
        }
        return false;
    }
}
