/*
 * A toolbar for a view host that builds its controls as soon as it is constructed.
 */
package com.zendeno.frontend.graph;

public class DefaultGraphView extends GraphToolbarBase
{
	public DefaultGraphView(ViewHost viewHost)
	{
		super(viewHost);
		initToolbar();
	}
}
