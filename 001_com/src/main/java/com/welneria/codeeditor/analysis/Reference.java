/*
 * Extends Selection with the reference's text and its read or write access.
 */
package com.welneria.codeeditor.analysis;

public interface Reference extends Selection {

	public enum AccessType {

		READ,
		WRITE,

	}

	AccessType getAccessType();

	String getText();

}
