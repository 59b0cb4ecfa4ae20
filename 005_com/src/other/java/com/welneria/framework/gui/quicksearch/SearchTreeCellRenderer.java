/*
 * Tree label renderer that highlights the search text only in the row it treats as the match.
 * update and reset set or clear the context and match path. Each render computes the selected
 * flag; setText then records the match into the reused HighlightState, and paint draws it over the
 * label.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.LabelTreeCellRenderer;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Label renderer that can highlight the search string within its text.
 */
public class SearchTreeCellRenderer extends LabelTreeCellRenderer
		implements TreeHighlightRenderer {

	private SearchContext searchContext;
	private HighlightState highlight = new HighlightState();
	private TreePath matchPath;
	private boolean selected;

	public SearchTreeCellRenderer() {
		super();
		setMaxRows( 1 );
	}
	
	@Override
	public void update(SearchContext searchContext, TreePath matchPath) {
		this.searchContext = searchContext;
		this.matchPath = matchPath;
	}
	
	@Override
	public String[] getSearchTerms() {
		// Returns the text of the node rendered most recently, so the node has to be rendered
		// first.
		return new String[]{ getText()};
	}
	
	@Override
	public void reset() {
		this.searchContext = null;
		this.matchPath = null;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// Set before the call to the superclass so that setText, if called during rendering, sees
		// this row's flag; the parameter, not this field, is what goes to the superclass.
		this.selected = isPaintSelection( tree, row, searchContext, matchPath );
		return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row,
				hasFocus);
	}

	@Override
	public void setText(String text) {
		super.setText(text);

		if (selected && matchPath != null) {			
			final TreeNode node = (TreeNode)matchPath.getLastPathComponent();
			int offset = getMatchStart( node, text );
			TextMatcher.highlight(text, searchContext, highlight, offset);
		}
	}

	/**
	 * Offset used to position the highlighter within the rendered text.
	 */
	protected int getMatchStart(TreeNode node, String text) {
		// Subclasses can return a shift for the highlight within the text; 0 starts the highlight
		// at the beginning.
		return 0;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (selected && highlight.isMatched()) {
			HighlightPainter.paint(g, this, highlight);
		}
	}
}
