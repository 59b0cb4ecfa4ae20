/*
 * Sends printable, unmodified typed characters to the quick-search controller, and forwards key
 * presses while a search is active, consuming those it handles.
 */
package com.welneria.framework.gui.quicksearch;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class QuickSearchKeyListener implements KeyListener {
	// Ctrl, Meta and Alt
	private static final int MODIFIER_MASK = 14;
	
	private QuickSearchController handler;
	private long lastKeyTime;
	
	public QuickSearchKeyListener(QuickSearchController handler) {
		this.handler = handler;
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		// This check runs before isActive, so a bound shortcut is timestamped even when no search
		// is running.
		if (handler.hasKeyBinding(e)) {
			lastKeyTime = System.currentTimeMillis();
		}
		if (!handler.isActive()) {
			return;
		}
		if (handler.handleKeyPressed(e)) {
			e.consume();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
		int modifiers = e.getModifiers();
		long time = System.currentTimeMillis();
		if ((modifiers & MODIFIER_MASK) != 0) {
			return;
		}
		// ignore characters typed right after a bound shortcut key
		if (time - lastKeyTime < 300) {
			return;
		}
		if (Character.isISOControl(e.getKeyChar())) {
			return;
		}
		handler.onKeyTyped(e);
	}

}
