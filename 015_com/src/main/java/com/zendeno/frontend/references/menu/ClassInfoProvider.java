/*
 * Declares a single getter that supplies a MethodInfo object on request.
 */
package com.zendeno.frontend.references.menu;

public interface ClassInfoProvider {
	com.zendeno.core.heap.MethodInfo getClassInfo();
}
