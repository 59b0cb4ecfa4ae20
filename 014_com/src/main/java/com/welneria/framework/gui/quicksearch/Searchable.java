/*
 * Declares no members, so implementing it only tags a type.
 */
package com.welneria.framework.gui.quicksearch;

public interface Searchable {
}
