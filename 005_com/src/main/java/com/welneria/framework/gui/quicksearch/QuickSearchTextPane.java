/*
 * Text pane that finds the search text in its own content and marks the current match. Each
 * highlight is a character-attribute change that the pane's UndoManager records, and it is removed
 * by undoing that edit, so only one match is marked at a time. matchRange holds the current match
 * and is the starting point for the next search. The SearchController built in the constructor
 * passes key input in and calls find, onStart and onEnd.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.WrapTextPane;

import java.awt.EventQueue;

import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.UndoManager;

/**
 * Quick search supported text pane
 */
public class QuickSearchTextPane extends WrapTextPane implements QuickSearchListener, Lifecycle {

	public static final SimpleAttributeSet MATCH_STYLE = new SimpleAttributeSet();

	static {
		StyleConstants.setForeground(MATCH_STYLE, HighlightPainter.FOREGROUND);
		StyleConstants.setBackground(MATCH_STYLE, HighlightPainter.BACKGROUND);
	}

	private SearchController searchHandler;
	private HighlightState matchRange;
	private UndoManager undoManager = new UndoManager();
	private boolean highlighted;

	public QuickSearchTextPane( boolean wrap ) {
		super(wrap);
		searchHandler = new SearchController(this);
		// add undo manager in order to cancel highlight
		this.getStyledDocument().addUndoableEditListener(undoManager);
		addKeyListener(searchHandler.getKeyListener());
	}

	@Override
	public void startSearch() {
		// Installing only when inactive keeps a running search from being installed a second time.
		if (!searchHandler.isActive()) {
			searchHandler.install(this);
		}
	}

	@Override
	public void onStart() {		
	}

	@Override
	public void setText(String text) {
		searchHandler.clear(); // clear any old search
		super.setText(text);
	}

	@Override
	public boolean find(SearchContext context, SearchMode mode) {
		int fromIndex;
		if (matchRange == null) {
			fromIndex = 0;
		} else {
			fromIndex = matchRange.start();
		}

		// Example: with a match starting at 12, NEXT searches from 13 and PREVIOUS searches
		// backwards from 11.
		if (mode == SearchMode.QUICKSEARCH_NEXT) {
			fromIndex++;
		} else if (mode == SearchMode.QUICKSEARCH_PREVIOUS) {
			fromIndex--;
		}

		boolean found = findFrom(fromIndex, context, mode);

		// search from beginning if not yet found
		if (!found && mode == SearchMode.QUICKSEARCH_NORMAL && matchRange != null) {
			// NORMAL retries from index 0 only when an earlier match exists, because without one
			// the first pass already began at 0.
			found = findFrom(0, context, mode);
		}

		// NEXT and PREVIOUS always report success, so only NORMAL can report a failed search; on a
		// miss matchRange keeps the previous match.
		return found || mode != SearchMode.QUICKSEARCH_NORMAL;
	}

	private boolean findFrom(int fromIndex, SearchContext context, SearchMode mode) {
		String text = getText();
		HighlightState m = TextMatcher.find(text, context, null, fromIndex, mode == SearchMode.QUICKSEARCH_PREVIOUS);
		if (m.isMatched()) {
			matchRange = m;
			highlightMatch();
			return true;
		} else if ( context.getSearchText().isEmpty() ) {
			undoHighlight();
		}
		return false;
	}

	private void highlightMatch() {
		// Undoing the previous highlight first keeps at most one highlight edit pending in the
		// undo manager.
		undoHighlight();

		this.getStyledDocument().setCharacterAttributes(matchRange.start(), matchRange.getLength(), MATCH_STYLE, false);
		highlighted = true;

		// scroll
		EventQueue.invokeLater(()-> {
				try {
					// Runs later on the event thread and reads matchRange at that time.
					scrollRectToVisible(modelToView(matchRange.start()));
				}
				catch (BadLocationException e) {
					e.printStackTrace();
				}
		});
	}

	/**
	 * Reset highlight.
	 */
	@Override
	public void onEnd() {
		undoHighlight();
		matchRange = null;
	}

	private void undoHighlight() {
		// The flag makes sure undo runs only when a highlight edit is pending.
		if (highlighted) {
			highlighted = false;
			undoManager.undo();
		}
	}
}
