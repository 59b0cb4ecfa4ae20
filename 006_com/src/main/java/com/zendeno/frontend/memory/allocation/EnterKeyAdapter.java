/*
 * Key listener that, when Enter is pressed, expands the view's selected node and consumes the key
 * event.
 */
package com.zendeno.frontend.memory.allocation;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EnterKeyAdapter extends KeyAdapter
{
	final AbstractAllocationView view;

	EnterKeyAdapter(AbstractAllocationView view)
	{
		this.view = view;
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode() == '\n') {
			view.expandSelectedNode();
			e.consume();
		}
	}
}
