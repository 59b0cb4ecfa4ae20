/*
 * Label column showing a row's key, preferring the styled label the model holds for that key.
 */
package com.zendeno.frontend.results.table.column;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.results.table.DiffView;
import com.zendeno.frontend.comparison.view.model.table.ResultsTableModel;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class StyledStringColumn extends DiffColumn {

	public StyledStringColumn(String key, ResultsTableModel view) {
		super(key, view);
	}

	@Override
	public Object getCellValue(DiffView rowData) {
		String key = rowData.getKey();
		String styledLabel = getView().findStyledLabel(key);
		if (styledLabel != null) {
			return styledLabel;
		}
		// Without a styled label the raw key is escaped, so characters the styled-string column
		// type would read as markup appear as plain text.
		return StyledLabelUtil.escape(key);
	}

	@Override
	public ColumnType getColumnType() {
		return ColumnType.STYLED_STRING;
	}

	@Override
	protected int getPreferredWidth() {
		return 300;
	}

	@Override
	protected int getPrecision() {
		return -1;
	}

}
