/*
 * Call-stack panel describing the current call-tree root. When enabled, it adds a button from the
 * toolbar actions that resets the root. A static helper adds the same stack to an export summary
 * under the "Call tree root" heading.
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.frontend.tree.TreeIcons;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.views.calltree.tracking.actions.ToolbarActions;

import java.util.List;

import javax.swing.JButton;

public class ResetRootPanel extends CallStackPanel
{
	public static final String RESET_BUTTON_NAME = "resetRootButton";
	
	private JButton resetButton;

	public static void addResetRootEntries(List<SelectableItem> l, List<ObjectLocation> stackTrace, SessionPanel session)
	{
		addStackSection(l, "Call tree root", stackTrace, session);
	}

	public ResetRootPanel(FrontendContext context, ToolbarActions toolbarActions, boolean enabled)
	{
		super(context);
		if (enabled)
		{
			// Without enabled, resetButton stays null and only the base panel content is shown.
			resetButton = toolbarActions.createButton(false);
			resetButton.setIcon(TreeIcons.RESET_ROOT);
			resetButton.setName(RESET_BUTTON_NAME);
			add(resetButton);
		}
	}

	@Override
	protected String getColumnLayout()
	{
		// Three columns, of which only the first grows; the others take their preferred width.
		return "[grow][][]";
	}

	@Override
	protected String getDialogTitle()
	{
		return "call tree root";
	}
}
