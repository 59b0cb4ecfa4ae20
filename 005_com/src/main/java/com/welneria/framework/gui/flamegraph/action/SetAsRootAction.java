/*
 * Action that makes the selected hit the new root of the flame graph through setAsRoot.
 * SelectionAction runs performAction only when a selection is set. Its small and large icons are
 * loaded once into static fields shared by every instance, the large one under the "largeIcon"
 * key, and its name and tooltip come from Messages2.
 */
package com.welneria.framework.gui.flamegraph.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.flamegraph.FlameComponentBase;
import com.welneria.framework.gui.flamegraph.FlameComponentBase.Hit;
import com.welneria.framework.gui.flamegraph.FlameGraphNode;

import javax.swing.Action;
import javax.swing.Icon;

@SuppressWarnings("serial")
public class SetAsRootAction <F extends FlameGraphNode> extends SelectionAction<F> {
	
	public static final Icon SMALL_ICON = CommonIcons.loadCommonIcon("root_set_16.png");
	public static final Icon LARGE_ICON = CommonIcons.loadCommonIcon("root_set_24.png");

	public SetAsRootAction(FlameComponentBase<F> flameGraph) {
		super(flameGraph);
		setName4(Messages2.getString("set.as.root.action"));
		putValue(Action.SMALL_ICON, SMALL_ICON);
		putValue("largeIcon", LARGE_ICON);
		putValue(Action.SHORT_DESCRIPTION, Messages2.getString("set.as.flame.graph.root.description"));
	}

	@Override
	protected void performAction(Hit<F> sel) {
		getFlameGraph().setAsRoot(sel);
	}

}
