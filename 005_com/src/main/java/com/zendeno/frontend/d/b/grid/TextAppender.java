/*
 * Adds a cell's text or value as string segments to a list.
 */
package com.zendeno.frontend.d.b.grid;

import java.util.List;

public interface TextAppender {

	void appendString(List<String> list, String value);

	void appendValue(List<String> list, Object value);
	
}
