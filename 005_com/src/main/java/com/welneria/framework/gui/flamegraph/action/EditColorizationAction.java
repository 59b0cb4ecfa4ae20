/*
 * Action that opens editing of the colorization for the selected flame-graph hit by calling
 * editColorization on the graph. Because SelectionAction.actionPerformed skips a null selection,
 * performAction always receives a set hit. Name, icon and tooltip come from Messages2 keys and the
 * shared edit icon.
 */
package com.welneria.framework.gui.flamegraph.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.flamegraph.FlameComponentBase;
import com.welneria.framework.gui.flamegraph.FlameComponentBase.Hit;
import com.welneria.framework.gui.flamegraph.FlameGraphNode;

import javax.swing.Action;

@SuppressWarnings("serial")
public class EditColorizationAction<F extends FlameGraphNode> extends SelectionAction<F> {
	
	public EditColorizationAction(FlameComponentBase<F> flameGraph) {
		super(flameGraph);
		setName4(Messages2.getString("edit.colorization.action"));
		putValue(Action.SMALL_ICON, CommonIcons.editIcon);
		putValue(Action.SHORT_DESCRIPTION, Messages2.getString("edit.colorization.selection.description"));
	}

	@Override
	protected void performAction(Hit<F> sel) {
		getFlameGraph().editColorization(sel);
		
	}

}
