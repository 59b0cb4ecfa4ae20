package view.hierarchy;

import java.util.EventListener;

public interface ModelListener extends EventListener
{
    /**
     * Invoked by a Link object on tree events.
     *
     * @param e A tree event.
     */
    public void modelChanged( ModelEvent e );
}
