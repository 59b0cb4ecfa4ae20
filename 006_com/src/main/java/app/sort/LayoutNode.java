/*
 * Declares an owner of ordered child rows that can add more.
 */
package app.sort;

import java.util.List;

public interface LayoutNode {
  RowItem appendRow();
	RowItem insertRow(int idx);
	
	RowItem getRow(int idx);
	int getRowCount();
	
	List getRows();
}
