/*
 * Refills a selector's list whenever its combo selection changes, then resizes the scroll pane and
 * lays out the enclosing panel again.
 */
package com.zendeno.frontend.heapwalker;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

class ComboSelectionListener implements ActionListener
{
	final AbstractSelectorPanel selector;

	final SelectionStep owner;
	final JScrollPane scroll;
	final JPanel panel;

	ComboSelectionListener(final AbstractSelectorPanel abstractSelectorPanel,
			final SelectionStep selectionStep, JScrollPane jScrollPane,
			JPanel panel)
	{
		this.selector = abstractSelectorPanel;
		this.owner = selectionStep;
		this.scroll = jScrollPane;
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		Object[] items = selector.toItems((Object) this.selector.combo.getSelectedItem());
		// The selection is cleared and the view scrolled to the top-left before the new data
		// arrives, so no old row stays selected or scrolled out of view.
		this.selector.list.clearSelection();
		this.selector.list.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
		this.selector.list.setListData(items);
		this.selector.owner.sizeScrollPane(this.selector.list, this.scroll, this.selector.combo.getItemCount() == 1);
		// Revalidation makes the panel lay out again after sizeScrollPane.
		this.panel.revalidate();
	}
}
