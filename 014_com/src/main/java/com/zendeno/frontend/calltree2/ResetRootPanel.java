/*
 * Panel for the current call tree root, with a reset button when allowed. addRootSection hands the
 * root list to the base class's addSection under the heading "Call tree root".
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.IconLoader;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.views.trees.calltree2.actions.RootButtonFactory;

import java.util.List;

import javax.swing.JButton;

public class ResetRootPanel extends RootPanelBase {
	public static final String NAME_RESET_ROOT_BUTTON = "resetRootButton";

	private JButton resetButton;

	public static void addRootSection(List<ActionDescriptor> sections, List<ObjectLocation> roots,
			SessionView sessionView) {
		addSection(sections, "Call tree root", roots, sessionView);
	}

	public ResetRootPanel(SessionFrame frontend, RootButtonFactory rootButtonFactory, boolean allowReset) {
		super(frontend);

		// When allowReset is false, no button is created and resetButton stays null.
		if (allowReset) {
			resetButton = rootButtonFactory.createButton(false);
			resetButton.setIcon(IconLoader.RESET_ICON);
			resetButton.setName(NAME_RESET_ROOT_BUTTON);
			add(resetButton);
		}
	}

	/**
	 * Of the three cells, only the first grows.
	 */
	@Override
	protected String getLayoutConstraints() {
		return "[grow][][]";
	}

	@Override
	protected String getTitle() {
		return "call tree root";
	}
}
