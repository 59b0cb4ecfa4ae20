/*
 * Table cell renderer that paints a search highlight over its one-line label text, or parses cell
 * values as styled text markup instead. The table sets or clears the search context before each
 * cell is rendered. setText then records the match in the shared HighlightState, and paint draws
 * that match over the label.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.quicksearch.TextMatcher.HighlightState;
import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;

/**
 * Renderer that supports search state
 */
public class SearchCellRenderer extends StyledTableCellRenderer {

	/**
	 * Null means this cell is not searched; setText and paint both skip highlighting in that case.
	 */
	private SearchContext searchContext;
	private HighlightState highlight = new HighlightState();
	/**
	 * When set, a cell value is parsed as styled text markup instead of being shown as plain text.
	 */
	private boolean highlighting;

	public SearchCellRenderer() {
		super();
		setMaxRows( 1 );
	}

	public void setHighlighting(boolean highlighting) {
		this.highlighting = highlighting;
	}

	public SearchContext getSearchContext() {
		return searchContext;
	}

	public void setSearchContext(SearchContext searchContext) {
		this.searchContext = searchContext;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);
		
		if ( isHighlightEnabled() ) {
			// Skipped when a subclass returns false from isHighlightEnabled.
			TableUtils.updateRendererColors(c, table, isSelected);
		}

		return c;
	}
	
	protected boolean isHighlightEnabled() {
		return true;
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		if (searchContext != null) {
			// Recomputed on every setText call, reusing the one HighlightState object.
			TextMatcher.highlight(getText(), searchContext, highlight);
		}
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (searchContext != null && highlight.isMatched()) {
			// Drawn after the label so the highlight appears on top of the text.
			HighlightLabel.paintHighlight(g, this, highlight);
		}
	}
	
	@Override
	protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if ( value != null && value.toString().contains( "\n" ) ) { //$NON-NLS-1$
			// Newlines become spaces so the value fits the single row, so "a\nb" shows as "a b".
			value = value.toString().replace( '\n', ' ' );
		}
		if ( highlighting && value != null ) {
			// Style ranges of the previous cell are dropped, since one renderer paints every cell.
			clearStyleRanges();
			StyledLabelBuilder.setStyledText( this, value.toString() );
		} else {
			super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
		}
	}
}
