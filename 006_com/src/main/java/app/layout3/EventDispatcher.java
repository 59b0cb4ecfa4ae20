/*
 * Converts edit events from graphs the manager knows into handler objects and adds them to a
 * target. The event kind chooses the handler class, and the payload is cast to the type that
 * handler takes. Dispatch can be switched off through the enabled flag, which starts true; while
 * it is false, events are dropped rather than queued.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EditEvent;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.UndoEdit;

/**
   Turns events of the managed graphs into handlers that
   are added to the target.
*/
final class EventDispatcher
    implements UndoEdit
{
    private final Target target;
    private final ModelViewManager manager;
    private boolean enabled;

    EventDispatcher ( ModelViewManager manager, Target target )
    {
        this.manager = manager;
        this.target = target;
        this.enabled = true;
    }
    
    /**
       Adds a handler matching the event's kind, if enabled
       and the event's graph is managed.
    */
    public void   dispatch ( EditEvent event )
    {
        // Both checks run before the payload is touched, so events from unknown graphs never reach
        // a cast.
        if (((enabled == false) || ! isRegistered( event.getGraph() )))
        {
            return;
        }

        // The payload must match the kind: kinds 0, 3 and 6 expect a Node3, kinds 1, 5, 7 and 9 an
        // Edge, and kinds 10 and 11 an ElementList, and a mismatch throws ClassCastException.
        // Kinds not listed fall through and add nothing.
        switch( event.getKind() )
        {
            case 0: 
                target.add
                    ( new ShapeSelector
                      ( manager, event.getGraph(), (Node3) event.getPayload() ) );
                break;

            case 3: 
                target.add
                    ( new Action2
                      ( manager, event.getGraph(), (Node3) event.getPayload() ) );
                break;

            case 1: 
                target.add
                    ( new Resolver
                      ( manager, event.getGraph(), (Edge) event.getPayload() ) );
                break;

            case 5: 
                target.add
                    ( new FigurePicker
                      ( manager, event.getGraph(), (Edge) event.getPayload() ) );
                break;

            case 6: 
                target.add
                    ( new ChildInteractionSearch
                      ( manager, event.getGraph(), (Node3) event.getPayload() ) );
                break;

            case 7: 
                target.add
                    ( new Probe2(  manager, event.getGraph(), (Edge) event.getPayload() ) );
                break;

            case 9: 
                target.add
                    ( new Locator(  manager, event.getGraph(), (Edge) event.getPayload() ) );
                break;

            case 10: 
                target.add
                    ( new Collector(  manager, event.getGraph(), (ElementList) event.getPayload() ) );
                break;

            case 11: 
                // Action2 is built from a single node for kind 3 and from a list here.
                target.add
                    ( new Action2(  manager, event.getGraph(), (ElementList) event.getPayload() ) );
                break;
        }
    }

    boolean isEnabled ( )
    {
        return this.enabled;
    }

    void     setEnabled ( boolean flag )
    {
        this.enabled = flag;
    }

    private boolean isRegistered ( Graph child )
    {
        // A graph counts as managed when it is the manager's own graph or a key in its view info
        // map.
        return child == ModelViewManager.getGraph( manager ) ||
            ModelViewManager.getViewInfo( manager ).containsKey( child ) == true;
    }
}
