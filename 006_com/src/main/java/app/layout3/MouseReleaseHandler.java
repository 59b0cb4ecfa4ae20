/*
 * Tool that commits the owning inline edit on any mouse release. It deliberately ignores
 * mouse-enter events.
 */
package app.layout3;

import java.awt.event.MouseEvent;

class MouseReleaseHandler extends AbstractTool2 {
	private final InlineEditor owner;

	MouseReleaseHandler(InlineEditor inlineEditor, Canvas2 view) {
		super(view);
		this.owner = inlineEditor;
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
		owner.finishEditing(true);
	}
}
