package com.welneria.framework.gui;

/**
 * Determines whether a given String is valid for its purpose.
 *
 */
public interface StringValidator {
	/**
	 * Determines whether the given value is a valid String.
	 * @param value the String to validate
	 * @return true, if the given value is valid for its purpose.
	 */
	boolean isValid(String value);
}
