package app.layout3;

import java.util.EventListener;

/**
 * Notified by Graph#firePropertyChanged.
 */
public interface EdgeListener extends EventListener {

    void propertyChanged(PropertyEvent e);
}
