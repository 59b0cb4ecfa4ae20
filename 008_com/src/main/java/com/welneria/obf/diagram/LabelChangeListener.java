package com.welneria.obf.diagram;

/**
 * A listener interface that is notified with a <code>GraphEvent</code>.
 */
public interface LabelChangeListener
{
    /**
     * Called with the event to handle.
     */
    void onLabelChange(GraphEvent e);
}
