package com.welneria.framework.util;

/**
 * Interface that has a getLabel() method which returns a printable label.
 */
public interface Labeled {
	/**
	 * @return Printable label.
	 */
	String getLabel();
}
