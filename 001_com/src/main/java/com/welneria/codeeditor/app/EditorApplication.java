/*
 * Equinox application entry point: start returns this class's class loader as its result, and stop
 * does nothing.
 */
package com.welneria.codeeditor.app;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class EditorApplication implements IApplication {

	public EditorApplication() {
	}

	public Object start(IApplicationContext context) throws Exception {	
		return EditorApplication.class.getClassLoader();
	}

	public void stop() {
	}	  

}
