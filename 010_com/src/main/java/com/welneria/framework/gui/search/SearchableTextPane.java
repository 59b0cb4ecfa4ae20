/*
 * Text pane with incremental search driven by SearchKeyHandler, which marks a match by giving its
 * characters highlight colours in the styled document. That attribute change is recorded as an
 * undoable edit by undoManager, and clearHighlight removes it by calling undo. This relies on the
 * highlight being the latest recorded edit when it is cleared. search picks a start offset from
 * the current match, findFrom runs TextSearch.find, and highlightMatch applies the colours and
 * scrolls to the match. endSearch and setText both drop the search state.
 */
package com.welneria.framework.gui.search;

import com.welneria.framework.gui.BaseTextPane;

import java.awt.EventQueue;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.undo.UndoManager;

/** 
 * Makes a JTextPane search enabled.
 */
public class SearchableTextPane extends BaseTextPane implements SearchSupport, Searchable {
	/**
	 * Shared by all instances; the colours come from HighlightPainter.
	 */
	public final static SimpleAttributeSet highlightStyle = new SimpleAttributeSet();
	static {
		StyleConstants.setForeground(highlightStyle, HighlightPainter.highlightForeground);
		StyleConstants.setBackground(highlightStyle, HighlightPainter.highlightBackground);
	}

	private SearchKeyHandler searchHandler;
	private TextSearch.SearchMatch matchResult;
	/**
	 * Registered on each document set on the pane, so it records the highlight edits that
	 * clearHighlight undoes.
	 */
	private UndoManager undoManager = new UndoManager();
	private boolean highlighted;

	public SearchableTextPane(boolean enableUndo) {
		super(enableUndo);
		searchHandler = new SearchKeyHandler(this);
		addKeyListener(searchHandler.getKeyListener());
	}

	@Override
	public void setDocument(Document doc) {
		super.setDocument(doc);
		updateUndoListener();
	}

	@Override
	public void setStyledDocument(StyledDocument doc) {
		super.setStyledDocument(doc);
		updateUndoListener();
	}

	private void updateUndoListener() {
		getStyledDocument().addUndoableEditListener(undoManager);
	}

	@Override
	public void startSearch() {
		if (!searchHandler.isSearchShowing())
			searchHandler.showSearch(this);
	}

	@Override
	public void searchStarted() {
	}
	
	/** 
	 * Execute a search.
	 * @return true if match, also updates document properties for match
	 */
	@Override
	public boolean search(RowSelection select, SearchMode mode) {
		final int searchStart;
		if (matchResult == null)
			searchStart = 0;
		else
			searchStart = matchResult.getStart(); // current
		
		final int quickSearchStart;
		if (mode == SearchMode.QUICKSEARCH_NEXT) {
			// With a match at offset 10, next searches from 11 and previous from 9.
			quickSearchStart = searchStart + 1;
		} else if (mode == SearchMode.QUICKSEARCH_PREVIOUS) {
			quickSearchStart = searchStart - 1;
		} else
			quickSearchStart = searchStart;
		
		if (findFrom(quickSearchStart, select, mode))
			return true;

		// Normal mode retries from offset 0 only if an earlier match exists. Next and previous
		// report true even when nothing new is found, which keeps the old match.
		return mode == SearchMode.QUICKSEARCH_NORMAL && matchResult != null && findFrom(0, select, mode) || mode != SearchMode.QUICKSEARCH_NORMAL;
	}

	private boolean findFrom(int offset, RowSelection select, SearchMode mode) {
		// The last argument makes the search run backwards in previous mode.
		TextSearch.SearchMatch newResult = TextSearch.find(getText(), select, null, offset, mode == SearchMode.QUICKSEARCH_PREVIOUS);
		if (newResult.isFound()) {
			matchResult = newResult;
			highlightMatch();
			return true;
		} else if (select.getSearchText().isEmpty()) {
			clearHighlight();
		}
		return false;
	}

	private void highlightMatch() {
		// The old highlight is cleared first so at most one highlight edit is outstanding for
		// undo.
		clearHighlight();
		getStyledDocument().setCharacterAttributes(matchResult.getStart(), matchResult.getLength(), highlightStyle, false);
		highlighted = true;
		// Scrolling is deferred to the event queue. A bad offset is only printed.
		EventQueue.invokeLater(() -> {
			try {
				scrollRectToVisible(modelToView(matchResult.getStart()));
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		});
	}

	@Override
	public void endSearch() {
		clearHighlight();
		matchResult = null;
	}

	@Override
	public void setText(String t) {
		// The search is reset before the text changes, because old match offsets no longer apply
		// to the new text.
		searchHandler.resetSearch();
		super.setText(t);
	}

	private void clearHighlight() {
		// The flag prevents undo from running when no highlight was applied.
		if (highlighted) {
			highlighted = false;
			// the highlight attributes were applied as an undoable edit
			undoManager.undo();
		}
	}
}
