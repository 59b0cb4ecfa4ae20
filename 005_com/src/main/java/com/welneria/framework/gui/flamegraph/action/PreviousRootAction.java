/*
 * Toolbar action that makes the flame graph return to its previous root through showPreviousRoot.
 * Its setButtonVisible override also sets the enabled state, so the action is enabled exactly when
 * its button is meant to be shown. The constructor hides it at first, so it starts disabled until
 * the graph shows the button. Icons are loaded once into static fields.
 */
package com.welneria.framework.gui.flamegraph.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.flamegraph.FlameComponentBase;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

@SuppressWarnings("serial")
public class PreviousRootAction extends ToolbarAction {

	public static final Icon SMALL_ICON = CommonIcons.loadCommonIcon("root_reset_16.png");
	public static final Icon LARGE_ICON = CommonIcons.loadCommonIcon("root_reset_24.png");

	private FlameComponentBase<?> flameGraph;

	public PreviousRootAction(FlameComponentBase<?> flameGraph) {
		this.flameGraph = flameGraph;
		setName4(Messages2.getString("previous.root.action"));
		putValue(Action.SMALL_ICON, SMALL_ICON);
		putValue("largeIcon", LARGE_ICON);
		putValue(Action.SHORT_DESCRIPTION, Messages2.getString("previous.flame.graph.root.description"));
		setToolbarText(Messages2.getString("previous.root.toolbar"));
		// This call runs the override below, so the action is disabled as well as hidden.
		setButtonVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		flameGraph.showPreviousRoot();
	}
	
	@Override
	public void setButtonVisible(boolean buttonVisible) {
		super.setButtonVisible(buttonVisible);
		setEnabled(buttonVisible);
	}

}
