/*
 * Lets callers register and unregister Action2 callbacks with an implementation that runs them.
 */
package com.welneria.framework.classfile;

public interface Observable {
	public void addObserver( Action2 action );
	public void removeObserver( Action2 action );
}
