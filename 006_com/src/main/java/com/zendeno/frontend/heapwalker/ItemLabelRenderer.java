/*
 * Draws a selector's combo entries as styled text built by the selector's formatItemLabel.
 */
package com.zendeno.frontend.heapwalker;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.util.List;

import javax.swing.JList;

class ItemLabelRenderer extends StyledListCellRenderer
{
	final AbstractSelectorPanel selector;

	final SelectionStep owner;
	final String title;
	final List items;

	ItemLabelRenderer(final AbstractSelectorPanel abstractSelectorPanel,
			final SelectionStep selectionStep, String string, List items)
	{
		this.selector = abstractSelectorPanel;
		this.owner = selectionStep;
		this.title = string;
		this.items = items;
	}

	@Override
	protected void customizeStyledLabel(JList list, Object elem, int idx, boolean sel, boolean focus)
    {
        // Old styles are cleared because the renderer is reused for every entry.
        clearStyleRanges();
        // The position is 1-based: the first item gives 1, and an element not in items gives 0; a
        // space is appended.
        StyledLabelBuilder.setStyledText(this, selector.formatItemLabel(title, this.items.indexOf(elem) + 1, elem) + ' ');
    }
}
