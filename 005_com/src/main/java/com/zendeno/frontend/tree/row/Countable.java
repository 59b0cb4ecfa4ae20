/*
 * Supplies a hit count. BaseRow shows this count in column 1 in place of the child count.
 */
package com.zendeno.frontend.tree.row;

public interface Countable {

	int getHits();
	
}
