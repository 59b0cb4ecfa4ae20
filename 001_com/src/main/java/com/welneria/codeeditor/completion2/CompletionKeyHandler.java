package com.welneria.codeeditor.completion2;

import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.completion.popup.CodePopup;
import com.welneria.codeeditor.completion.popup.CompletionPopupBase;
import com.welneria.codeeditor.completion.popup.SuggestionPopupBase;
import com.welneria.editor.KeyEventHandler;
import com.welneria.framework.gui.ModifierMasks;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Key event handler for auto-completion popups.
 * <p>
 * Handles keyboard interaction for:
 * </p>
 * <ul>
 *   <li>Code completion popups</li>
 *   <li>Selection popups</li>
 *   <li>Period key handling</li>
 *   <li>Auto-popup triggering</li>
 *   <li>Brace auto-completion</li>
 * </ul>
 * 
 */
public class CompletionKeyHandler implements KeyEventHandler
{
	private static final int POPUP_DELAY_MS = 100;

	private static final List<KeyStroke> NAVIGATION_KEYS = Arrays.asList(
		KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
		KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
		KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
		KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
		KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
		KeyStroke.getKeyStroke(KeyEvent.VK_END, 0)
	);

	private BaseCodeEditor<?, ?> editor;
	private Timer popupTimer;

	/**
	 * Constructs a CompletionKeyHandler with the specified editor.
	 * 
	 * @param editor the base code editor
	 */
	public CompletionKeyHandler(BaseCodeEditor editor)
	{
		this.editor = editor;
		initPopupTimer();
	}

	/**
	 * Initializes the popup timer for delayed auto-completion triggering.
	 */
	private void initPopupTimer()
	{
		// The config flag is checked when the timer fires, not when it is started, so disabling
		// auto-popup cancels a pending popup.
		popupTimer = new Timer(POPUP_DELAY_MS, event -> {
			if (editor.getConfig().isAutoPopup())
			{
				editor.showCompletion(true, true);
			}
		});

		popupTimer.setRepeats(false);
	}

	/**
	 * Handles a key event based on the active popup type.
	 * 
	 * @param event the key event to process
	 * @return true if the event was consumed, false otherwise
	 * @throws BadLocationException if text manipulation fails
	 */
	@Override
	public boolean handleKeyEvent(KeyEvent event) throws BadLocationException
	{
		// While the search popup is open, every key is left to it; none of the completion handling
		// below runs.
		if (editor.getSearchable().isPopupVisible()) return false;
		// The period check runs first because it also stops the auto-popup timer on other keys
		// while the completion popup is hidden. A later printable key in the default branch
		// restarts the timer, so it still fires only after typing pauses.
		if (handlePeriodKey(event))
		{
			return true;
		}
		if (handleKeyInPopup(editor.getParameterPopup(), event))
		{
			return true;
		}
		if (handleKeyInCompletionPopup(editor.getActionPopup(), event))
		{
			return true;
		}

		char keyChar = event.getKeyChar();

		switch (keyChar)
		{
			case '\n':
				return handleEnterKey();

			case '\t':
				CompletionItem surroundItem = editor.getAnalyzer().getItemAt(editor.getText(), editor.getCaretPosition());
				if (surroundItem != null)
				{
					CodePopup popup = editor.getCompletionPopup();
					popup.hidePopup();
					popup.applyItem(surroundItem);
					return true;
				}
				break;

			case '}':
				if (editor.getConfig().isFormatBlockOnClosingBrace())
				{
					// keyChar is captured here. The caret position and text are read when the
					// timer fires 50 ms later, not at key time, because this handler returns false
					// and leaves the key to the editor's normal handling.
					Timer timer = new Timer(50, event1 -> {
						editor.runSilently(() -> editor.applyResult(editor.getAnalyzer().getCompletionAfter(editor.getText(), editor.getCaretPosition(), keyChar)));
					});
					timer.setRepeats(false);
					timer.start();
				}
				break;

			default:
				// Don't pop up autocomplete while a modifier key is held
				boolean modPressed = (event.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | ModifierMasks.MENU_SHORTCUT_MASK)) != 0;
				if (!modPressed)
					if (!Character.isISOControl(keyChar) && !Character.isWhitespace(keyChar)
						&& keyChar != KeyEvent.CHAR_UNDEFINED)
						popupTimer.restart();
				break;
		}

		return false;
	}

	/**
	 * Handles the period key and forwards the event to the completion popup.
	 * The period closes the completion popup and restarts the auto-popup timer;
	 * any other key stops the timer while the popup is hidden.
	 *
	 * @param event key event
	 * @return true if the event was consumed, false otherwise
	 * @throws BadLocationException if text manipulation fails
	 */
	private boolean handlePeriodKey(KeyEvent event) throws BadLocationException {
		CodePopup popup = editor.getCompletionPopup();

		int keyCode = event.getKeyCode();
		boolean popupVisible = popup.isPopupVisible();

		// A non-period key with the popup hidden cancels any pending auto-popup. A period closes
		// the current list and schedules a fresh popup for the member that follows.
		if (keyCode != KeyEvent.VK_PERIOD && !popupVisible) {
			popupTimer.stop();
		}

		if (keyCode == KeyEvent.VK_PERIOD) {
			popup.dismiss();
			popupTimer.restart();
		}

		return handleKeyInPopup(popup, event);
	}

	/**
	 * Handles key events for a list popup that follows the typed text.
	 * <p>
	 * Behavior:
	 * <ul>
	 *   <li>ESC: Closes the popup</li>
	 *   <li>TAB/ENTER: Accepts the current selection</li>
	 *   <li>Other keys: Refreshes the popup later unless it is an action key or
	 *       the popup handles it itself; otherwise closes the popup</li>
	 * </ul>
	 * </p>
	 * 
	 * @param popup the popup to handle
	 * @param event the key event to process
	 * @return true if the event was consumed
	 */
	private boolean handleKeyInPopup(CompletionPopupBase popup, KeyEvent event) throws BadLocationException {
		int keyCode = event.getKeyCode();

		if (popup.isPopupVisible()) {
			if (isNavigationKey(event, popup)) return true;

			switch (keyCode) {
				case KeyEvent.VK_TAB:
				case KeyEvent.VK_ENTER:
					// The popup decides whether the key was consumed; if it was not, the Tab or
					// Enter continues to the editor.
					return popup.acceptSelection();

				case KeyEvent.VK_ESCAPE:
					popup.dismiss();
					return true;

				default:
					// Refresh is deferred so it runs after the editor has applied this key to the
					// document. Action keys, and keys the popup handles itself, close the popup
					// instead. In both cases the key is not consumed.
					if (!event.isActionKey() && !popup.handleKey(event))
						SwingUtilities.invokeLater(popup::refresh);
					else
						popup.dismiss();
					break;
			}
		}

		return false;
	}

	/**
	 * Handles key events for the action popup.
	 * <p>
	 * Behavior:
	 * <ul>
	 *   <li>ENTER: Accepts the current selection</li>
	 *   <li>Other keys: Closes the popup</li>
	 * </ul>
	 * </p>
	 * 
	 * @param popup the action popup to handle
	 * @param event the key event to process
	 * @return true if the event was consumed
	 */
	private boolean handleKeyInCompletionPopup(SuggestionPopupBase popup, KeyEvent event) {
		if (popup.isPopupVisible()) {
			if (isNavigationKey(event, popup)) return true;

			switch (event.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					popup.acceptSelection();
					return true;

				// Any key other than navigation or Enter closes the action popup and still reaches
				// the editor.
				default:
					popup.dismiss();
					break;
			}
		}

		return false;
	}

	/**
	 * Checks if the key event is a navigation key for the current list popup.
	 * Only treats keys as navigation when both:
	 * <ul>
	 *   <li>The popup's list is not empty</li>
	 *   <li>The keystroke is one of PageUp, PageDown, Home, End, or Up/Down arrow keys</li>
	 * </ul>
	 *
	 * @param event the key event to check
	 * @param popup the current list popup
	 * @return true if the event was a navigation key and was dispatched to the list popup
	 */
	private boolean isNavigationKey(KeyEvent event, SuggestionPopupBase popup) {
		// With an empty list, arrow and paging keys go to the editor so the caret still moves.
		if (popup.isListEmpty()) return false ;

		// KeyStroke equality includes modifiers, so Shift+Down and similar keys do not match the
		// list, which holds only keys with no modifiers.
		KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(event);
		if (NAVIGATION_KEYS.contains(keyStroke)) {
			popup.dispatchKey(keyStroke);
			return true;
		}
		return false;
	}

	/**
	 * Handles ENTER key for auto-generating brace blocks.
	 * <p>
	 * When ENTER is pressed, the current line ends with '{' and the caret is
	 * inside an unclosed brace block, this method inserts a new indented line
	 * and a closing brace on the line after it.
	 * </p>
	 * 
	 * @return true if the event was consumed, false otherwise
	 * @throws BadLocationException if text manipulation fails
	 */
	private boolean handleEnterKey() throws BadLocationException
	{
		Document document = editor.getDocument();
		String source = editor.getText();

		String[] lines = source.split("\n");
		// split drops trailing empty strings, so this is 0 only when the text consists solely of
		// newlines; empty text gives one element.
		if (lines.length == 0)
			return false;

		int caretPosition = editor.getCaretPosition();
		String currentLine = editor.getCurrentLineText().trim();
		if (currentLine.endsWith("{") && isCaretInBraceBlock(document, caretPosition))
		{
			int indent = editor.getCaretIndent();
			// Example: indent 4 and tab size 4 insert "\n" plus 8 spaces, then "\n" plus 4 spaces
			// and "}". The caret moves 9 characters, to the end of the new indented line.
			String indentSpaces = " ".repeat(indent + editor.getTabSize());
			String codeSpaces = "\n" + indentSpaces;
			String closeSpaces = "\n" + " ".repeat(indent) + "}";

			document.insertString(caretPosition, codeSpaces + closeSpaces, null);
			editor.setCaretPosition(caretPosition + codeSpaces.length());
			return true;
		}

		return false;
	}

	/**
	 * Checks if the caret is inside a brace block (between { and }).
	 * <p>
	 * Example: {_CARET_}
	 * </p>
	 * 
	 * @param document the document to check
	 * @param offset the caret position
	 * @return true if caret is between braces, false otherwise
	 * @throws BadLocationException if text retrieval fails
	 */
	private boolean isCaretInBraceBlock(Document document, int offset) throws BadLocationException
	{
		String text = document.getText(0, offset);
		String remainingText = document.getText(offset, document.getLength() - offset);
		int count = countBraceDepth(text);
		int remainingCount = countBraceDepth(remainingText);
		// The depth before the caret plus the depth after it must equal exactly 1: the document
		// has one brace left unclosed and the caret is inside it. For "{|" the depths are 1 and 0,
		// so a brace is added. For "{|}" the sum is 0, so nothing is inserted.
		return count > 0 && (count == -remainingCount + 1);
	}

	/**
	 * Counts the brace nesting depth in the given text.
	 * 
	 * @param text the text to analyze
	 * @return the brace depth (positive for unclosed braces, negative for excess closing braces)
	 */
	private int countBraceDepth(String text)
	{
		// Braces are counted raw, including those inside strings and comments.
		int length = text.length();
		int bracketCount = 0;

		for (int i = 0; i < length; i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '{':
					bracketCount++;
					break;
				case '}':
					bracketCount--;
					break;
			}
		}

		return bracketCount;
	}
}
