/*
 * Handles keys for a JavaCodeEditor's completion popup and for block entry. While the popup is
 * visible, navigation, accept and dismiss keys are handled here and return true, and other keys
 * return false and continue on. A period starts a one-shot timer that opens the popup if
 * auto-popup is on, and any other key pressed while the popup is hidden cancels it. Enter after a
 * line ending in "{" inserts a closed block.
 */
package com.welneria.javaeditor;

import com.welneria.editor.KeyHandler;
import com.welneria.framework.util.StringUtils;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class AutoCompletionKeyHandler implements KeyHandler {

	private static final int POPUP_TIMER_DELAY = 1000;

	private static final List<KeyStroke> NAVIGATION_KEYS = Arrays.asList(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
			KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
			KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
			KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));

	private JavaCodeEditor editor;
	/**
	 * Non-repeating; updateInitialDelay replaces its initial delay with the environment's popup
	 * delay, so the 1000 ms passed at construction does not set when it fires.
	 */
	private Timer popupTimer;

	public AutoCompletionKeyHandler(JavaCodeEditor editor) {
		this.editor = editor;
		initTimer();
	}

	private void initTimer() {
		popupTimer = new Timer(POPUP_TIMER_DELAY, event -> {
			// Auto-popup is checked when the timer fires, so turning it off also cancels a popup
			// that is already pending.
			if (editor.getEnvironment().isAutoPopup()) {
				editor.showCompletion(true);
			}
		});
		popupTimer.setRepeats(false);
		updateInitialDelay();
	}

	@Override
	public boolean handleKeyEvent(KeyEvent event) throws BadLocationException {
		int keyCode = event.getKeyCode();
		boolean completion = editor.getKeywordMarker().isPopupVisible();
		// For example, when "list.s" is typed quickly, the period starts the timer and "s" stops
		// it before it fires.
		if (keyCode != KeyEvent.VK_PERIOD && !completion) {
			popupTimer.stop();
		}
		if (completion) {
			if (handleNavigationKey(event)) {
				return true;
			}
			switch (keyCode) {
			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_TAB:
				editor.getKeywordMarker().acceptSelection();
				return true;
			case KeyEvent.VK_ESCAPE:
				editor.getKeywordMarker().hidePopup();
				return true;
			case KeyEvent.VK_PERIOD:
				editor.getKeywordMarker().hidePopup();
				// Reopens the popup after the delay for the member that follows the dot; the break
				// leads to false, so the period still reaches the editor.
				popupTimer.restart();
				break;
			default:
				// Printable keys refresh the list after the current event has been processed, so
				// the new character is already in the document; whitespace and action keys close
				// the popup.
				if (!event.isActionKey() && !Character.isWhitespace(event.getKeyChar())) {
					SwingUtilities.invokeLater(() -> editor.showCompletion(false));
				} else {
					editor.getKeywordMarker().hidePopup();
				}
				break;
			}
		} else {
			switch (keyCode) {
			case KeyEvent.VK_ENTER:
				return handleEnterKey();
			case KeyEvent.VK_PERIOD:
				popupTimer.restart();
				break;
			}
		}
		return false;
	}

	private boolean handleNavigationKey(KeyEvent event) {
		KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(event);
		if (NAVIGATION_KEYS.contains(keyStroke)) {
			editor.getKeywordMarker().navigate(keyStroke);
			return true;
		}
		return false;
	}

	// Inserts an indented empty line and a closing brace after a line ending with "{"
	private boolean handleEnterKey() throws BadLocationException {
		Document doc = editor.getDocument();
		if (editor.getText().split("\n").length == 0) {
			return false;
		}
		int caret = editor.getCaretPosition();
		String currentLine = editor.getCurrentLine().trim();
		if (currentLine.endsWith("{") && isCaretInsideBraceBlock(doc, caret)) {
			// With an indent width of 4, this inserts a newline, 8 spaces, a newline, 4 spaces and
			// "}", then puts the caret after the 8 spaces.
			int ind = editor.getIndentWidth();
			String content = "\n" + StringUtils.repeat(" ", ind + 4);
			String rightBlock = "\n" + StringUtils.repeat(" ", ind) + "}";
			doc.insertString(caret, content + rightBlock, null);
			editor.setCaretPosition(caret + content.length());
			return true;
		}
		return false;
	}

	/**
	 * True when the whole document has exactly one unmatched "{", lying left of the caret. With
	 * "if (x) {" and nothing after, left 1 equals 0 + 1; if a "}" already follows, right is -1 and
	 * left would have to be 2, so no second brace is added.
	 */
	private boolean isCaretInsideBraceBlock(Document doc, int caret) throws BadLocationException {
		String left = doc.getText(0, caret);
		String right = doc.getText(caret, doc.getLength() - caret);
		int braceLeftCount = countBraceDepth(left);
		int braceRightCount = countBraceDepth(right);
		return braceLeftCount > 0 && braceLeftCount == -braceRightCount + 1;
	}

	/**
	 * Net count of "{" minus "}", taking every brace character in the text.
	 */
	private int countBraceDepth(String text) {
		int braceDepth = 0;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			switch (text.charAt(i)) {
			case '{':
				braceDepth++;
				break;
			case '}':
				braceDepth--;
				break;
			}
		}
		return braceDepth;
	}

	/**
	 * Re-reads the popup delay; call it after the setting changes, and it applies from the next
	 * restart.
	 */
	public void updateInitialDelay() {
		popupTimer.setInitialDelay(editor.getEnvironment().getPopupDelay());
	}

}
