package app.layout3;

import javax.swing.event.ChangeListener;

/**
   An interaction driven by mouse events.
*/
public interface Interaction
{
    /**
       Indicates that the interaction wants events.
    */
    boolean needsEvents ();

    /**
       Indicates that the interaction accepts this event.
       */
    boolean accepts ( Mouse2DEvent event );

    /**
       Indicates that the interaction is active.
       */
    boolean isActive ();

    /**
       Starts the interaction.
       */
    void    start ();

    /**
       Passes an event to the interaction.
       */
    void update ( Mouse2DEvent event );

    /**
       Finishes the interaction.
    */
    void   finish ();

    
    /**
     * Listeners are notified on state change; the handler relies on isActive turning false to
     * reset.
     */
    void addListener ( ChangeListener listener );
    void removeListener ( ChangeListener listener );

}
