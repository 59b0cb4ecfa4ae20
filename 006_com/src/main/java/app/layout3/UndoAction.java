/*
 * Swing action labelled Undo that starts disabled. It undoes through the manager, then refreshes
 * the manager's view; the manager enables and disables it as the stack changes.
 */
package app.layout3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class UndoAction extends AbstractAction {
	private final UndoManager2 man;

	UndoAction(UndoManager2 man) {
		super("Undo");
		this.man = man;
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		man.undo();
		UndoManager2.refreshHost(man);
	}
}
