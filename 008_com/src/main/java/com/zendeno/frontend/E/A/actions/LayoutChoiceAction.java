/*
 * Menu action that labels itself from a layout type code and, when fired, passes itself to its
 * listener, which can read the code through getLayoutType.
 */
package com.zendeno.frontend.E.A.actions;

import com.zendeno.frontend.GuiHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class LayoutChoiceAction extends AbstractAction {
	private LayoutListener listener;
	private int layoutType;

	public LayoutChoiceAction(LayoutListener listener, int layoutType) {
		this.listener = listener;
		this.layoutType = layoutType;
		String name = "";
		// Only codes 1 to 4 choose a label; any other code, such as 5, leaves the action named
		// with the empty string set above.
		switch (layoutType) {
			case 1:
				name = "Hierarchic Layout";
				break;
			case 2:
				name = "Organic Layout"; break;
			case 3:
				name = "Orthogonal Layout"; break;
			case 4:
				name = "Hierarchic Layout (Top To Bottom)";
				break;
		}
		putValue(Action.NAME, name);
		putValue(Action.SMALL_ICON, GuiHelper.emptyIcon);
	}

	public int getLayoutType() {
		return layoutType;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		listener.onLayoutSelected(this);
	}

	public interface LayoutListener {
		public void onLayoutSelected(LayoutChoiceAction source);
	}
}
