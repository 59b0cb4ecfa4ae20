/*
 * Table cell renderer that, for the single tree-table row set as search context, finds the
 * criteria's matches in each cell's text and paints highlights over them after normal painting. It
 * can also render values as styled-label text instead of plain text.
 */
package com.welneria.framework.gui.quicksearch;

import com.jidesoft.grid.Row;
import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;

public class HighlightCellRenderer extends StyledTableCellRenderer {
	private SearchCriteria criteria;
	private Row row;
	private SearchMatcher.Highlights highlightRanges = new SearchMatcher.Highlights();
	private boolean highlighting;
	
	private boolean styled;
	
	public boolean isStyled() {
		return styled;
	}
	
	public void setStyled(boolean styled) {
		this.styled = styled;
	}
	
	public SearchCriteria getCriteria() {
		return criteria;
	}
	
	public void setSearchContext(SearchCriteria criteria, Row row) {
		this.criteria = criteria;
		this.row = row;
	}
	
	public void clearContext() {
		criteria = null;
		row = null;
	}
	
	@Override
	protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (styled && value != null) {
			// The renderer is reused for every cell, so style ranges from the previous cell are
			// cleared before the new text is applied.
			clearStyleRanges();
			StyledLabelBuilder.setStyledText(this, value.toString());
			return;
		}
		super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int rowIndex, int colIndex) {
		
		// The flag must be set before the superclass call, because that call sets the text and
		// setText reads the flag to compute highlight ranges.
		if (table instanceof TreeTable && criteria != null) {
			Row rw = ((TreeTable)table).getRowAt(rowIndex);
			if (rw != null && rw.equals(row)) {
				highlighting = true;
			} else {
				highlighting = false;
			}
		} else {
			highlighting = false;
		}
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, colIndex);

		return this;
	}
	
	@Override
	public void setText(String text) {
		super.setText(text);
		if (highlighting) {
			// Matches are written into one reused Highlights object, refreshed on every
			// highlighted setText.
			SearchMatcher.findMatches(getText(), criteria, highlightRanges);
		}
	}
	
	protected boolean isHighlighting() {
		return highlighting;
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (highlighting && highlightRanges.hasHighlights()) {
			HighlightPainter.paintHighlights(g, this, highlightRanges);
		}
	}
}
