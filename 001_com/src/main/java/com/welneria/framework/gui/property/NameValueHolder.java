/*
 * A mutable name and value pair, both held as strings.
 */
package com.welneria.framework.gui.property;

public interface NameValueHolder {	
	String getName();
	void setName(String name);
	String getValue();
	void setValue(String value);
}
