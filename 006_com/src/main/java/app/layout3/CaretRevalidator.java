package app.layout3;

import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Caret listener that revalidates the text area whenever the caret changes.
 */
class CaretRevalidator implements CaretListener {
	private final InlineEditor owner;
	
	private final JTextArea textArea;

	CaretRevalidator(InlineEditor inlineEditor, final JTextArea ta) {
		this.owner = inlineEditor;
		this.textArea = ta;
	}

	/**
	 * Revalidating on every caret move lets the enclosing layout follow the text area as its size
	 * changes.
	 */
	public void caretUpdate(CaretEvent e) {
        textArea.revalidate();
	}
}
