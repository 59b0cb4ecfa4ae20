/*
 * Renders a node's text: the plain value is set first, then the node's style ranges are applied,
 * then the matched range of an optional search is marked with MATCH_STYLE. showText clears the
 * input attributes before setting text, so new text does not inherit the style left at the caret.
 */
package com.welneria.framework.gui.flamegraph;

import com.welneria.framework.gui.quicksearch.QuickSearchTextPane;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.welneria.framework.gui.quicksearch.TextMatcher;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * Text pane that shows the styled text of a flame graph node.
 */
public class FlameGraphTextPane<F extends FlameGraphNode> extends QuickSearchTextPane {

	public static final String PANE_NAME = "flameGraphTextPane";

	public FlameGraphTextPane() {
		super(true);
		setName(PANE_NAME);
	}

	public void render(F node, SearchContext search) {
		FlameGraphNode.NodeText text = node.getText();
		String value = text.getValue();
		showText(value);
		StyledDocument doc = getStyledDocument();
		for (FlameGraphNode.StyleRange2 r : text.getStyleRanges()) {
			doc.setCharacterAttributes(r.getOffset(), r.getLength(), r.getAttributes(), false);
		}
		if (search != null) {
			TextMatcher.HighlightState h = new TextMatcher.HighlightState();
			TextMatcher.match(value, search, h);
			if (h.isMatched()) {
				doc.setCharacterAttributes(h.getStart(), h.getLength(), MATCH_STYLE, false);
			}
		}
	}

	public void showText(final String text) {
		MutableAttributeSet attrs = getInputAttributes();
		attrs.removeAttributes(attrs);
		setText(text);
	}
}
