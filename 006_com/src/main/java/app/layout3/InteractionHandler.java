/*
 * Mouse tool that keeps at most one current interaction and routes Swing mouse events to it,
 * falling back to the superclass tool when no interaction consumes an event. When no interaction
 * is current, each event triggers a search. Registered factories are asked first; then, if
 * something was hit and the matching flags are set, the hit node's view factory, the hit edge's
 * view factory, and painters that are factories. setInteraction starts the chosen interaction and
 * listens to it. When it reports itself inactive, the listener calls resetState, which clears it
 * so the next event searches again.
 */
package app.layout3;

import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.Node3;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
   Mouse tool that passes events to an interaction, which is
   looked up from its factories and from the hit elements.
*/
public class InteractionHandler
    extends AbstractTool2
{
    //===========================================================
    // data
    //-----------------------------------------------------------

    private Interaction         interaction;
    /**
     * Registered on each interaction that becomes active and removed when that interaction is
     * released or turns inactive; it calls back into resetState.
     */
    private ChangeListener interactionListener = 
        new InteractionStateListener( this );
    /**
     * Raw list of InteractionFactory objects, asked in the order they were added.
     */
    private List                factories;
    {
        factories = new ArrayList();
    }

    /**
     * The three search flags start false, so by default only the registered factories are asked.
     */
    private boolean                    searchChildren;
    private boolean                    searchSelection;
    private boolean                    searchOwner;

    /**
       Sets how to search for an interaction.
       <p>
       If set, the graph's drawables and the view's paintables
       and overlays that are factories are asked.
    */
    public boolean isSearchChildren ()
    { return this.searchChildren;
    }
    /**
     * When true, resetState also fires a reset after clearing the interaction.
     */
    private boolean resetOnExit = true;
    public boolean isResetOnExit () { return this.resetOnExit; }
    public void setResetOnExit ( boolean flag)
    { this.resetOnExit = flag; }

    public void setSearchChildren ( boolean searchChildren )
    {
        this.searchChildren = searchChildren;
    }

                             /**
       Sets how to search for an interaction.
       <p>
       If set, the factory of the hit node's view is asked.
    */
    public boolean isSearchSelection ()
    {
        return this.searchSelection;
    }

                             public void setSearchSelection ( boolean searchSelection )
    {
        this.searchSelection = searchSelection;
    }

                  /**
       Sets how to search for an interaction.
       <p>
       If set, the factory of the hit edge's view is asked.
    */
    public boolean isSearchOwner ()
    { return this.searchOwner;
    }
    public void    setSearchOwner ( boolean searchOwner )
    { this.searchOwner = searchOwner;
    }

    //===========================================================
    // functions
    //-----------------------------------------------------------

    /**
       Adds a factory that is asked for interactions.
       */
    public void addFactory ( InteractionFactory factory )
    {
        // Rejecting null keeps findInteraction from calling create on a null entry.
        if ( factory == null ) throw new NullPointerException();
        this.factories.add( factory );
    }
    
    /**
       Removes a factory.
       */
    public void    removeFactory ( InteractionFactory factory )
    { factories.remove( factory );
    }

    public Interaction getInteraction () 
        // returns current interaction
    { return this.interaction;
    }

    private boolean dispatchMouse ( MouseEvent event )
        // Looks up an interaction if there is none and passes
        // the event to it.
        // Returns true if the event was consumed.
    {
        // A search runs only when no interaction is held; an interaction that was released but not
        // cleared is reused instead.
        if (((this.interaction == null)))
        {
            double x, y;

            // Hit testing works in world coordinates, so the pixel position is converted first.
            x         = this.view.viewToWorldX( event.getX() ); 
            y         = this.view.viewToWorldY( event.getY() ); 

            Interaction next;
            // Passing no hit lets findInteraction run its own hit test at the converted point; a
            // null result clears the field through setInteraction.
            next = findInteraction( this.view, x, y, null );

            setInteraction( next );
        }

        Interaction    interaction;
        interaction = this.interaction;

        if ( interaction != null )
        {
            // An active interaction consumes every event, even one it does not want; it is updated
            // only if it needs events.
            if (((interaction.isActive() == true)))
            {
                if ( interaction.needsEvents() == true )
                {
                    interaction.update( createEvent( event ) );
                }

                return true;
            }
            else
            {
                // An inactive interaction gets the event only if it needs events, accepts it and
                // can be started again; setInteraction does not release it because it is already
                // the current one.
                if ( interaction.needsEvents() == true )
                {
                    Mouse2DEvent    workEvent;
                    workEvent = createEvent( event );

                    if (((interaction.accepts( workEvent ) == true) && (setInteraction( interaction ) == true)))
                    {
                        interaction.update( workEvent );

                        return true;
                    }
                }
            }
        }

        // Returning false lets the mouse method hand the event to the superclass tool.
        return false;
    }

    public void releaseInteraction ()
        // Finishes the current interaction, but doesnt clear it.
    {
        Interaction corpse;
        corpse  = this.interaction;

        // Inactive interactions are left alone: they are neither finished nor detached, and the
        // events setting stays as it was.
        if ( corpse != null ) 
        {
            boolean operative;
            operative = corpse.isActive();

            if ( operative == true )
            {
                corpse.finish();
                corpse.removeListener( interactionListener );

                // The field still holds the finished interaction, so the next event may restart it
                // through accepts in dispatchMouse.
                this.setEventsEnabled( false );
            }
        }
    }

    public boolean setInteraction ( Interaction interaction )
        // Sets the interaction, releasing the previous one and
        // starting the new one if needed.
        // Returns true if the interaction is active.
        // Can be null.
    {
        Interaction    corpse;
        corpse  = this.interaction;

        // Passing the current interaction again does not finish it; only a different one,
        // including null, releases the old one.
        if (((corpse != null) && (corpse != interaction)))
        {
            this.releaseInteraction();
        }

        this.interaction = interaction;

        if ( interaction != null )
        {
            if ( interaction.isActive() == false )
            {
                // Starting is skipped for an interaction that is already active, so repeated calls
                // do not restart it.
                interaction.start();
            }

            // start may leave the interaction inactive; it then stays stored, but no listener is
            // added, events are not enabled and false is returned.
            if ( interaction.isActive() == true )
            {
                interaction.addListener( interactionListener );

                this.setEventsEnabled( true );

                return true;
            }
        }

        return false;
    }

    protected void resetState ()
        // Clears interaction.
    {
        // Called when the current interaction goes inactive; clearing the field makes the next
        // mouse event run a new search.
        this.interaction = null;
        this.setEventsEnabled( false );

        if ( this.resetOnExit == true )
        {
            this.fireReset();
        }
    }

    private Mouse2DEvent createEvent ( MouseEvent source )
        // Creates translated mouse event.
    {
        Canvas  view;
        double    x, y;
        view = this.view;

        // The canvas becomes the event source and this tool its target, and the coordinates come
        // from the inherited world conversion.
        x = this.worldX( source.getX() ); 
        y = this.worldY( source.getY() ); 

        return new Mouse2DEvent( view, this, x, y, source );
    }

    //===========================================================
    // functions. mouse events
    //-----------------------------------------------------------

    public void mousePressed( MouseEvent event )
    {
        // Focus is requested before dispatch, so it happens whether or not an interaction consumes
        // the press.
        this.requestFocusIfNeeded();
        // Pressed, released, clicked, dragged and moved events are recorded before dispatch;
        // entered and exited events are not.
        this.lastPressed = event;

        if ( this.dispatchMouse( event ) == false )
        {
            super.mousePressed( event );
        }
    }

    protected void requestFocusIfNeeded ()
	{
        if ( this.needsFocus() == true )
        {
            KeyboardFocusManager manager;
            manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

            Component currentOwner;
            currentOwner = manager.getFocusOwner();

            // Focus moves to the view only when some component already has focus and that
            // component lies outside the view; with no focus owner, nothing is requested.
            if (((currentOwner != null) && SwingUtilities.isDescendingFrom( currentOwner, view ) == false))
            {
                this.view.getComponent().requestFocusInWindow();
            }
        }
    }

    public void mouseReleased( MouseEvent event )
    {
        this.lastReleased = event;

        if ( this.dispatchMouse( event ) == false )
        {
            super.mouseReleased( event );
        }
    }

    public void mouseClicked( MouseEvent event )
    {
        this.lastClicked = event;

        if ( this.dispatchMouse( event ) == false )
        {
            super.mouseClicked( event );
        }
    }

    public void mouseDragged( MouseEvent event )
    {
        this.lastDragged = event;

        if ( this.dispatchMouse( event ) == false )
        {
            super.mouseDragged( event );
        }
    }

    public void mouseMoved( MouseEvent event )
    {
        this.lastMoved = event;

        if (((this.dispatchMouse( event ) == false)))
        {
            super.mouseMoved( event );
        }
    }

    public void mouseEntered( MouseEvent event )
    {
        if ( this.dispatchMouse( event ) == false )
        {
            super.mouseEntered( event );
        }
    }

    public void mouseExited( MouseEvent event )
    {
        if ( this.dispatchMouse( event ) == false )
        {
            super.mouseExited( event );
        }
    }

    //===========================================================
    // functions
    //-----------------------------------------------------------

    public Interaction findInteraction ( final Canvas canvas, 
                                   double x, double y, 
                                   Hit path )
    {
       // Callers that already have a hit pass it in; otherwise the point is hit-tested here, and
       // the result may still be null.
       if (path == null)
   {
      path = hitTest( x, y );
   }
   
    // The first factory that returns a non-null interaction wins, so earlier registrations take
    // precedence over everything below.
    for (int i=0; i < factories.size() ; i++ )
    {
        Interaction interaction;

        InteractionFactory next;
        next = (InteractionFactory) factories.get( i );

        interaction = next.create( canvas, x, y, path );

        if ( interaction != null )
        {
            return interaction;
        }
    }

    // Without a hit, only the registered factories are asked, whatever the flags say.
    if ( path != null )
    {
        if (((this.searchSelection == true)))
        {
            Interaction    interaction;

            Node3 top    = path.getNode();
            if ( top != null )
            {
                InteractionFactory factory;
                // The factory of the view that displays the hit node is used; a view without a
                // factory is skipped.
                factory = canvas.graphView().nodeViewOf( top ).factory();

                if ( factory != null ) 
                {
                    interaction = factory.create( canvas, x, y, path );

                    if ( interaction != null )
                    {
                        return interaction;
                    }
                }
            }
        }

        if ( this.searchOwner == true )
        {
            Interaction    interaction;

            Edge    edge;
            edge      = path.getEdge();

            if (((edge != null)))
            {
                InteractionFactory    factory;
                // Same lookup for the hit edge's view; when the hit has both a node and an edge,
                // the node is tried first.
                factory  = canvas.graphView().edgeViewOf( edge ).factory();

                if ( factory != null )
                {
                    interaction = factory.create
                        ( canvas, x, y, path );

                    if ( interaction != null )
                    {
                        return interaction;
                    }
                }
            }
        }

        if ( this.searchChildren == true )
        {
            Interaction    interaction;

            Cursor2 iterator;
            // Painters are searched in three groups, first the graph view layers, then the canvas
            // paintables, then its overlays, each group in its own iteration order.
            iterator = canvas.graphView().layers();

            while( iterator.hasCurrent() == true )
            {
                Painter paintable;
                paintable = (Painter) iterator.current();

                // Painters that are not factories are passed over without any call.
                if ( paintable instanceof InteractionFactory )
                {
                    interaction
                          = ((InteractionFactory) paintable).create
                                                  ( canvas, x, y, path );

                    if ( interaction != null )
                    {
                        return interaction;
                    }
                }

                iterator.advance();
            }

            Iterator    iter;
            iter = canvas.getPaintables().iterator();

            while ( iter.hasNext() == true )
            {
                Painter    paintable;
                paintable = (Painter) iter.next();

                if ( paintable instanceof InteractionFactory )
                {
                    interaction
                          = ((InteractionFactory) paintable).create
                                                  ( canvas, x, y, path );

                    if ( interaction != null )
                    {
                        return interaction;
                    }
                }
            }

            iter = canvas.getOverlays().iterator();

            while ( iter.hasNext() == true )
            {
                Painter    paintable;
                paintable = (Painter) iter.next();

                if ( paintable instanceof InteractionFactory )
                {
                    interaction
                          = ((InteractionFactory) paintable).create
                                                  ( canvas, x, y, path );

                    if ( interaction != null )
                    {
                        return interaction;
                    }
                }
            }
        }
    }

    // Null means no source offered an interaction, and dispatchMouse then leaves the field null.
    return null;
    }

    /**
     * Static accessor used by InteractionStateListener to compare a reporting interaction with the
     * current one.
     */
    static Interaction interactionOf ( InteractionHandler this$0 )
    {
    	return this$0.interaction;
    }

}
