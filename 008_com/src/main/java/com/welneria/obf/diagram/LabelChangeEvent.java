package com.welneria.obf.diagram;

import com.welneria.obf.diagram.base.Edge;
import com.welneria.obf.diagram.base.Node2;

import java.util.EventObject;

/**
 * An event whose source is a <code>GraphView</code> and that carries an
 * arbitrary payload object.
 */
public class LabelChangeEvent extends EventObject
{
    /**
     * Any object may be carried; the three is...Payload checks test its runtime type, and a null
     * payload makes all of them false.
     */
    private Object payload;

    /**
     * Creates a new <code>LabelChangeEvent</code> that uses the given graph
     * view as the source of the event.
     * @param source the source of the event.
     * @param payload the payload of the event.
     */
    public LabelChangeEvent(GraphView source, Object payload)
    {
        // EventObject rejects a null source, so the graph view must be non-null.
        super(source);
        
        this.payload = payload;
    }

    /**
     * Returns <code>true</code> if the payload is a <code>Node2</code>.
     * @return <code>true</code> if the payload is a <code>Node2</code>;
     *         <code>false</code> otherwise.
     */
    public boolean isSelectionPayload()
    {
        return payload instanceof Node2;
    }

    /**
     * Returns <code>true</code> if the payload is an <code>Edge</code>.
     * @return <code>true</code> if the payload is an <code>Edge</code>;
     *         <code>false</code> otherwise.
     */
    public boolean isGraphPayload()
    {
        return payload instanceof Edge;
    }

    /**
     * Returns <code>true</code> if the payload is a <code>Bend</code>.
     * @return <code>true</code> if the payload is a <code>Bend</code>;
     *         <code>false</code> otherwise.
     */
    public boolean isLabelPayload()
    {
        return payload instanceof Bend;
    }

    /**
     * Returns the payload of this event.
     * @return the payload of this event.
     */
    public Object getPayload()
    {
        return payload;
    }

    /**
     * Convenience method for <code>(GraphView) getSource()</code>.
     * @return the source of this event cast to <code>GraphView</code>.
     */
    public GraphView getGraph()
    {
        // The cast always holds because the only constructor takes a GraphView as the source.
        return (GraphView)getSource();
    }
}
