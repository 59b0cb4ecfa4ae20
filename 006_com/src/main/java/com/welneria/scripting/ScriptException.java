package com.welneria.scripting;

/**
 * A script was invalid.
 */
public class ScriptException extends Exception {
	public ScriptException(String message) {
		// Holds the compiler's error text, so the message can span several lines.
		super(message);
	}
}
