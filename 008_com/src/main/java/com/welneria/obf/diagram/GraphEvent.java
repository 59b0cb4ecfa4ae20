package com.welneria.obf.diagram;

import java.beans.PropertyChangeEvent;

/**
 * Property change event fired by a graph view that carries an additional payload.
 */
public class GraphEvent
	extends PropertyChangeEvent
{
	private Object payload;
	
	/**
	 * The source must be a GraphView, since getGraph casts it back.
	 */
	public GraphEvent( GraphView source, Object payload, String propertyName, Object oldValue, Object newValue )
	{
		super( source, propertyName, oldValue, newValue );
		
		this.payload = payload;
	}
	
	public GraphView getGraph()
	{
		return ( GraphView )getSource();
	}
	
	public Object getPayload()
	{
		return payload;
	}

	public String getPropertyName()
	{
		return super.getPropertyName();
	}
	
}
