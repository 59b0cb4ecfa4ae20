/*
 * Supplies an instance on demand; LateInitLazyUi answers it through eager creation.
 */
package com.welneria.framework.gui.lazy;

public interface Provider<T> {
		T getInstance();
	}
