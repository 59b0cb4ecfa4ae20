/*
 * Tab registration for a graph container that attaches a creation listener to the container's
 * LazyComponent factory. Once a container is produced, the listener checks its type, then calls
 * onContentCreated and ConnectionState.dispatchLifecycle on it.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.LazyComponent;
import com.welneria.framework.gui.tabs.TabRegistration;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.common.view.GraphContainer;

public class ViewTabRegistration extends TabRegistration<GraphContainer<FrontendContext>> {
	public ViewTabRegistration(String label, Class<? extends GraphContainer<FrontendContext>> viewClass, LazyComponent<? extends GraphContainer<FrontendContext>> factory) {
		super(label, viewClass, factory);

		factory.addCreationListener(-100, container -> {
			// This is exact class equality, so a subclass of viewClass also fails.
			if (container.getClass() != viewClass) {
				throw new RuntimeException("Expected view class " + viewClass.getName() + ", got " + container.getClass().getName());
			}
			onContentCreated();
			ConnectionState.dispatchLifecycle(container);
		});
	}
}
