/*
 * Adds a cell's value, or its text, to a list of strings.
 */
package com.zendeno.frontend.result.table;

import java.util.List;

public interface ListFormatter
{
   void appendValue(List<String> values, Object value);
   void appendText(List<String> values, String text);
}
