/*
 * Decides, against a view filter supplied by the subclass, whether a named item's display name
 * hits the text filter. An empty filter text never matches. Names starting with "<unknown", and
 * names the filter rejects, do match.
 */
package com.zendeno.frontend.sections;

import com.zendeno.core.heap.NamedItem;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.framework.views.AbstractTextFilter;

public abstract class TextFilterView extends AbstractTextFilter<FrontendFrame> {

	public TextFilterView(FrontendFrame fFrame) {
		super(fFrame);
	}

	protected abstract ViewFilter getFilterInput();
	
	public boolean matches(NamedItem fMatchAgainst) {
		ViewFilter input = getFilterInput();
		if (input.getInputText().isEmpty()) {
			return false;
		}
		String candidate = fMatchAgainst.getDisplayName(getFrame().getViewManager());
		return candidate.startsWith("<unknown") || !input.accepts(candidate);
	}

}
