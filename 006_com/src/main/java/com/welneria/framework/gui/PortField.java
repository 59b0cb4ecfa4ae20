package com.welneria.framework.gui;

/**
 * A field for a TCP port number.
 */
public class PortField extends NumberTextField {

	public PortField(int columns) {
		super(columns);
	}
}
