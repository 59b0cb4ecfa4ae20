/*
 * Marks a type as Cloneable and makes a public clone part of its contract, still allowing
 * CloneNotSupportedException.
 */
package com.zendeno.core.model;

public interface Copyable extends Cloneable {
	public Object clone() throws CloneNotSupportedException;
}
