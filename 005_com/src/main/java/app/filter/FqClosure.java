/*
 * Adapts a Swing action listener to a static FilterDialog call, passing the owner and target fixed
 * at construction; the event object itself is not forwarded.
 */
package app.filter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the owning <code>FilterDialog</code>.
 */
class FqClosure implements ActionListener {
    
    private final ActionTarget target;
    private final FilterDialog owner;


    FqClosure(final FilterDialog owner, final ActionTarget target) {
        this.owner = owner;
        this.target = target;
    }

    public void actionPerformed(final ActionEvent event) {
        FilterDialog.onAction(owner, target);
    }
}
