/*
 * A check item that also supplies a description string.
 */
package com.welneria.framework.gui.tree;

public interface Describable extends CheckItem {
	String getDescription();
}
