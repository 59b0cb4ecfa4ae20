package app.layout3;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

/**
 * Key listener that commits the edit when <code>Enter</code> (&amp; optional
 * modifier keys) is pressed and cancels it when <code>Escape</code> is pressed.
 */
class EnterKeyHandler extends KeyAdapter {
	private final InlineEditor owner;
	
    /**
     * Whether or not a standalone enter should commit the edit.
     */
    private final boolean enterCommits;
	
	private final JTextArea textArea;

    /**
     * @param enterCommits whether or not a standalone enter should commit the edit
     */
	EnterKeyHandler(InlineEditor inlineEditor, boolean enterCommits, final JTextArea textArea) {
		this.owner = inlineEditor;
		this.enterCommits = enterCommits;
		this.textArea = textArea;
	}

	/**
	 * Enter with Ctrl or Shift inserts a newline when a plain Enter commits, and commits when a
	 * plain Enter does not; Escape always cancels the edit.
	 */
	public void keyPressed(KeyEvent e) {
		boolean debug = DiagramNode.debugFlag;
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			if (enterCommits) {
				// With enterCommits set, a modified Enter adds a line break at the caret instead
				// of committing.
				if (e.isControlDown() || e.isShiftDown()) {
					textArea.insert("\n", textArea.getCaretPosition());
					if (! debug) {
						return;
					}
				}
				owner.finishEditing(true);
				if (! debug) {
					return;
				}
			}
			// Reached when a plain Enter does not commit, so only a modified Enter finishes the
			// edit here.
			if (e.isControlDown() || e.isShiftDown()) {
				owner.finishEditing(true);
				if (! debug) {
					return;
				}
			}
		}
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			owner.finishEditing(false);
		}
	}
}
