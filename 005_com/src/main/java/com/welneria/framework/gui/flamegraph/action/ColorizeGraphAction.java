/*
 * Toolbar action that asks the flame graph passed at construction to colorize itself; unlike the
 * SelectionAction subclasses it needs no selection. Its small and large icons are loaded once into
 * static fields shared by every instance. The large icon is stored under the plain "largeIcon"
 * key, and the toolbar label has its own message key.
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
public class ColorizeGraphAction extends ToolbarAction {
	
	public static final Icon SMALL_ICON = CommonIcons.loadCommonIcon("colorize_16.png");
	public static final Icon LARGE_ICON = CommonIcons.loadCommonIcon("colorize_24.png");

	private FlameComponentBase<?> flameGraph;
	
	public ColorizeGraphAction(FlameComponentBase<?> flameGraph) {
		this.flameGraph = flameGraph;
		setName4(Messages2.getString("colorize.graph.action"));
		putValue(Action.SMALL_ICON, SMALL_ICON);
		putValue("largeIcon", LARGE_ICON);
		putValue(Action.SHORT_DESCRIPTION, Messages2.getString("colorize.flame.graph.action"));
		setToolbarText(Messages2.getString("colorize.toolbar"));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		flameGraph.colorize();
	}

}
