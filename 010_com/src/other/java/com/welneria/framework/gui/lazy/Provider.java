/*
 * Supplies an object on request through its single provide method.
 */
package com.welneria.framework.gui.lazy;

public interface Provider<T> {

	T provide();
	
}
