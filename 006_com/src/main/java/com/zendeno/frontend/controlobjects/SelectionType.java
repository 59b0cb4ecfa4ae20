/*
 * The two choices offered by HeapWalkerSelectionAction: the instances loaded by a class loader, or
 * the class loader itself.
 */
package com.zendeno.frontend.controlobjects;

enum SelectionType {
	INSTANCES, CLASSLOADER
}
