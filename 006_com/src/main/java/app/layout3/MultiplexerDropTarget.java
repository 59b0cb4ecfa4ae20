/*
 * The drop target that DropSupport installs on a canvas component, passing drag events to its
 * flavor dispatcher.
 */
package app.layout3;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;

/**
 * The DropTarget installed by {@link DropSupport}.
 */
final class MultiplexerDropTarget extends DropTarget
{		
	public MultiplexerDropTarget(Component component,
			DropTargetListener atdl) throws HeadlessException {
		// The DropTarget constructor registers this target on the component, so callers need not
		// keep the instance.
		super(component, atdl);		
	}
}
