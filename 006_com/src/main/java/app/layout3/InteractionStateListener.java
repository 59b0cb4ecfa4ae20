/*
 * Watches interactions that InteractionHandler has activated. Once one reports it is no longer
 * active, the listener stops listening to it and resets the handler if that interaction is still
 * the handler's current one.
 */
package app.layout3;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class InteractionStateListener
    implements ChangeListener
{
    private final InteractionHandler owner;

    InteractionStateListener ( InteractionHandler owner )
    {
        this.owner = owner;
    }

    public void   stateChanged ( ChangeEvent event )
    {
        Interaction instance;
        instance = (Interaction) event.getSource();

        if ( instance.isActive() == false )
        {
            instance.removeListener( this );

            // An older interaction going inactive only loses the listener.
            if ( instance == InteractionHandler.interactionOf( owner ) )
            {
                if ( InteractionHandler.interactionOf( owner ).isActive() == false )
                {
                    owner.resetState();
                }
            }
        }
    }
}
