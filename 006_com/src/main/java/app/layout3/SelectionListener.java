package app.layout3;

import java.util.EventListener;

/**
 * Notified by Graph#fireObjectChanged.
 */
public interface SelectionListener extends EventListener {

    void objectChanged(SelectionEvent e);
}
