/*
 * Makes clone public for implementers, since Object's is protected.
 */
package com.zendeno.core.heap2;

public interface Copyable extends Cloneable {
  Object clone() throws CloneNotSupportedException;
}
