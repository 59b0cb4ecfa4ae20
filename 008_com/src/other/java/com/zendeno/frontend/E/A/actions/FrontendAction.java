/*
 * Base action holding the graph panel its subclasses act on, given to the constructor or set later
 * through setFrontend.
 */
package com.zendeno.frontend.E.A.actions;

import com.welneria.framework.gui.BaseAction;

public abstract class FrontendAction extends BaseAction {
	protected GraphPanel frontend;
	
	public FrontendAction(GraphPanel frontend) {
		this.frontend = frontend;
	}
	
	public FrontendAction() {
	}
	
	public void setFrontend(GraphPanel frontend) {
		this.frontend = frontend;
	}
}
