/*
 * Makes clone a public, declared method for every implementing type.
 */
package com.zendeno.core.model;

public abstract interface Copyable extends Cloneable {
	public abstract Object clone() throws CloneNotSupportedException;
}
