package com.welneria.obf.diagram;

import java.util.EventListener;

/**
 * A listener for {@link LabelChangeEvent} callbacks.
 */
public interface GraphListener extends EventListener {

    /**
     * Callback that is called when a change occurs.
     * @param e an object that describes the change.
     */
    public void graphChanged(LabelChangeEvent e);
}
