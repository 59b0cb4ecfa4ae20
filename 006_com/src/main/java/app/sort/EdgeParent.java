/*
 * Declares an owner of ordered child columns that can add more.
 */
package app.sort;

import java.util.List;

public interface EdgeParent {
	EdgeItem appendColumn();
	EdgeItem insertColumn(int idx);
	
	EdgeItem getColumn(int idx);
	int getColumnCount();
	
	List getColumns();
}
