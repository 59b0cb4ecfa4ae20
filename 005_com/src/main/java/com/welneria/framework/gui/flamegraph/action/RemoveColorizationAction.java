/*
 * Action that removes the colorization for the selected flame-graph hit by calling
 * removeColorization on the graph. SelectionAction.actionPerformed calls performAction only with a
 * non-null selection. Name, icon and tooltip come from Messages2 keys and the shared remove icon.
 */
package com.welneria.framework.gui.flamegraph.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.flamegraph.FlameComponentBase;
import com.welneria.framework.gui.flamegraph.FlameComponentBase.Hit;
import com.welneria.framework.gui.flamegraph.FlameGraphNode;

import javax.swing.Action;

@SuppressWarnings("serial")
public class RemoveColorizationAction <F extends FlameGraphNode> extends SelectionAction<F> {
	
	public RemoveColorizationAction(FlameComponentBase<F> flameGraph) {
		super(flameGraph);
		setName4(Messages2.getString("remove.colorization.action"));
		putValue(Action.SMALL_ICON, CommonIcons.removeIcon);
		putValue(Action.SHORT_DESCRIPTION, Messages2.getString("remove.colorization.description"));
	}

	@Override
	protected void performAction(Hit<F> sel) {
		getFlameGraph().removeColorization(sel);
		
	}

}
