package com.welneria.codeeditor.app;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class EditorActivator implements BundleActivator {

	/**
	 * Empty: the bundle needs no start or stop work.
	 */
	public EditorActivator() {
	}

    public void start(BundleContext context) throws Exception {
    }

    public void stop(BundleContext context) throws Exception {
    }

}
