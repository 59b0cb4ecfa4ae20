/*
 * Contract for objects that can return a text description of themselves.
 */
package com.welneria.framework.listener;

public interface Describable {

	String describe();
}
