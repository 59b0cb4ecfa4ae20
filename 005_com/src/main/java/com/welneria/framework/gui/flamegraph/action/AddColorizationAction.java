/*
 * Action that adds a colorization for the selected flame-graph hit by calling addColorization on
 * the graph. SelectionAction.actionPerformed reaches performAction only when a selection has been
 * set, so sel is not null there. Name, icon and tooltip come from Messages2 keys and the shared
 * add icon.
 */
package com.welneria.framework.gui.flamegraph.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.flamegraph.FlameComponentBase;
import com.welneria.framework.gui.flamegraph.FlameComponentBase.Hit;
import com.welneria.framework.gui.flamegraph.FlameGraphNode;

import javax.swing.Action;

@SuppressWarnings("serial")
public class AddColorizationAction <F extends FlameGraphNode> extends SelectionAction<F> {
	
	public AddColorizationAction(FlameComponentBase<F> flameGraph) {
		super(flameGraph);
		setName4(Messages2.getString("add.colorization.action"));
		putValue(Action.SMALL_ICON, CommonIcons.addIcon);
		putValue(Action.SHORT_DESCRIPTION, Messages2.getString("add.colorization.selection.description"));
	}

	@Override
	protected void performAction(Hit<F> sel) {
		getFlameGraph().addColorization(sel);
		
	}

}
