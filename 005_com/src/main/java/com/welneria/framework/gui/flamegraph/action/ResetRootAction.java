/*
 * Toolbar action that sends the flame graph back to its full root through resetRoot. Like
 * PreviousRootAction, it overrides setButtonVisible to set the enabled state as well, so it is
 * enabled only while its button is shown. It starts hidden and disabled until the graph changes
 * that. Icons are loaded once into static fields.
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
public class ResetRootAction extends ToolbarAction {
	
	public static final Icon SMALL_ICON = CommonIcons.loadCommonIcon("home_16.png");
	public static final Icon LARGE_ICON = CommonIcons.loadCommonIcon("home_24.png");

	private FlameComponentBase<?> flameGraph;
	
	public ResetRootAction(FlameComponentBase<?> flameGraph) {
		this.flameGraph = flameGraph;
		setName4(Messages2.getString("reset.root.action"));
		putValue(Action.SMALL_ICON, SMALL_ICON);
		putValue("largeIcon", LARGE_ICON);
		putValue(Action.SHORT_DESCRIPTION, Messages2.getString("reset.flame.graph.root.description"));
		setToolbarText(Messages2.getString("reset.root.toolbar"));
		// Through the override below, the action also starts disabled.
		setButtonVisible(false);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		flameGraph.resetRoot();
	}
	
	@Override
	public void setButtonVisible(boolean buttonVisible) {
		super.setButtonVisible(buttonVisible);
		setEnabled(buttonVisible);
	}

}
