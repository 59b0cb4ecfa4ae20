/*
 * Receives change events from a classpath that this listener was added to.
 */
package com.welneria.framework.classpath;

import java.util.EventListener;

public interface ClasspathChangeListener extends EventListener
{
	public void onClasspathChanged(ClasspathChangeEvent cce);
}
