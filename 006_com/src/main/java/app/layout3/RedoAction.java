/*
 * Swing action labelled Redo that starts disabled. It redoes through the manager, then refreshes
 * the manager's view; the manager enables and disables it as the stack changes.
 */
package app.layout3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class RedoAction extends AbstractAction {
	private final UndoManager2 man;

	RedoAction(UndoManager2 man) {
		super("Redo");
		this.man = man;
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		man.redo();
		UndoManager2.refreshHost(man);
	}
}
