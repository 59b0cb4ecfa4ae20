/*
 * Checked exception that carries only a message describing a malformed path.
 */
package com.zendeno.frontend.settings;

public class PathFormatException extends Exception {

	public PathFormatException(String message) {
		super(message);
	}

}
