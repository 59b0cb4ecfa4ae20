package com.welneria.editor;

import com.welneria.editor.completion.CompletionPopup;
import com.welneria.editor.keymap.KeyEventHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Key handling for code completion: while the popup is open, navigation keys move its selection,
 * Enter and Tab accept and Escape closes it; a dot starts the delayed automatic popup.
 */
class CodeCompletionHandler implements KeyEventHandler, ActionListener, Runnable {
	/**
	 * Placeholder only; updateTimerDelay sets the configured popup delay.
	 */
	private static final int DEFAULT_DELAY = 1000;

	private static final List<KeyStroke> NAVIGATION_KEYS = Arrays.asList(
			KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
			KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
			KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));

	final JavadocEditor editor;
	private Timer popupTimer;

	CodeCompletionHandler(JavadocEditor editor) {
		super();
		this.editor = editor;
		popupTimer = new Timer(DEFAULT_DELAY, this);
		popupTimer.setRepeats(false);
		updateTimerDelay();
	}

	/**
	 * The timer fired: the auto-popup setting is read again, since it may have changed while the
	 * timer waited.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (editor.getDocumentSettings().isEnabled()) {
			editor.showCompletions(true);
		}
	}

	/**
	 * Refilters the open popup after the typed character has reached the document.
	 */
	@Override
	public void run() {
		editor.showCompletions(false);
	}

	@Override
	public boolean handleKeyEvent(KeyEvent ev) {
		CompletionPopup popup = editor.getCompletionPopup();
		int keyCode = ev.getKeyCode();
		boolean popupVisible = popup.isPopupVisible();
		// Any key but a dot cancels a pending automatic popup.
		if (keyCode != KeyEvent.VK_PERIOD && !popupVisible) {
			popupTimer.stop();
		}
		if (!popupVisible) {
			if (keyCode == KeyEvent.VK_PERIOD) {
				popupTimer.restart();
			}
			return false;
		}
		KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(ev);
		if (NAVIGATION_KEYS.contains(keyStroke)) {
			popup.dispatchKey(keyStroke);
			return true;
		}
		switch (keyCode) {
		case KeyEvent.VK_ENTER:
		case KeyEvent.VK_TAB:
			popup.acceptSelection();
			return true;
		case KeyEvent.VK_ESCAPE:
			popup.dismiss();
			return true;
		case KeyEvent.VK_PERIOD:
			// A dot closes the popup and starts the delayed popup for the member that follows.
			popup.dismiss();
			popupTimer.restart();
			return false;
		default:
			if (!ev.isActionKey() && !Character.isWhitespace(ev.getKeyChar())) {
				SwingUtilities.invokeLater(this);
			} else {
				popup.dismiss();
			}
			return false;
		}
	}

	/**
	 * Called after the settings changed; it takes effect on the next restart of the timer.
	 */
	public void updateTimerDelay() {
		popupTimer.setInitialDelay(editor.getDocumentSettings().getTimeout());
	}
}
