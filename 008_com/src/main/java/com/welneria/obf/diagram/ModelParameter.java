/*
 * Gives access to one PortModel through getShape.
 */
package com.welneria.obf.diagram;

public interface ModelParameter
{
	public PortModel getShape();
}
