/*
 * Builds the analysis menu from the actions an analysis host supplies, and forwards tree, option,
 * filter and reset changes to every one of those actions. The action list is handed to the host
 * once, in the constructor, before the first menu is built; later menus copy the same action
 * objects, so enabling or resetting an action shows in every menu built from it. Persistent menus
 * get a trailing item with a clear-selection button and an explanatory label, and the popup shows
 * that item only while the host reports a selection. Actions can be looked up by exact class or by
 * supertype, and one lookup triggers the inline-async analysis directly.
 */
package com.zendeno.frontend.analysis.backtrace.action;

import com.welneria.framework.gui.ActionButton;
import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.InfoLabel;
import com.welneria.framework.gui.MenuAction;
import com.welneria.framework.gui.ScalableIcon;
import com.formdev.flatlaf.ui.FlatUIUtils;
import com.install4j.api.Util;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.export.view.tree.node.TreeAction;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree.TreeViewState;
import com.zendeno.frontend.views.analysis.options.AnalysisHost;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * The actions of this menu operate in the scope of the selected call tree node if one
 * was selected or in the scope of the whole call tree otherwise.
 */
public class AnalyzeMenu extends MenuAction implements TreeAction
{
	private static final ScalableIcon ANALYZE_ICON = DialogUtil.loadIcon("analyze.svg");

	/**
	 * Holds the host's actions in insertion order; menu building, lookups and bulk updates all
	 * iterate it in that order.
	 */
	private final List<AnalyzeAction> actions;
	private AnalysisHost options;

	public AnalyzeMenu(AnalysisHost options)
	{
		this.options = options;
		actions = new ArrayList<>();
		// The list is handed to the host before createMenu runs, so whatever the host adds here
		// appears in the initial menu.
		options.addAnalyzeActions(actions);

		setMenu(createMenu(true), 0);

		setTitle(CommonMessages.getString("analyze.action"));
		ANALYZE_ICON.applyTo(this);
		setDescription(CommonMessages.getString("analyze.action"));
	}

	/**
	 * Return <code>true</code> if this menu has no actions
	 */
	public boolean isEmptyMenu()
	{
		return actions.isEmpty();
	}

	public JMenu getWindowMenu()
	{
		return createOptionalMenu(true);
	}

	public JMenu getDefaultMenu()
	{
		return createOptionalMenu(false);
	}

	private JMenu createOptionalMenu(boolean asPersistentMenu)
	{
		JMenu menu = null;

		// With no actions no menu is built and null is returned, so callers of the window and
		// default menus must handle null.
		if(!isEmptyMenu())
		{
			// On macOS the persistent flag is forced off, so those menus never get the
			// clear-selection item.
			menu = createMenu(asPersistentMenu && !Util.isMacOS());
			registerMenu(menu);
		}

		return menu;
	}

	@Override
	protected void updateVisibility(JPopupMenu popup)
	{
		super.updateVisibility(popup);

		int componentCount = popup.getComponentCount();
		// Only direct children of the popup are checked; each clear-selection item is shown
		// exactly when the host has a selection.
		for(int i=0; i<componentCount; i++)
		{
			Component component = popup.getComponent(i);
			if(component instanceof ClearSelectionMenuItem)
			{
				JMenuItem menuItem = (JMenuItem)component;
				menuItem.setVisible(options.hasSelection());
			}
		}
	}

	public JMenu createMenu(boolean persistent)
	{
		JMenu menu = new MenuAction.ActionMenu((String) getValue(Action.NAME));
		initMenu(menu);

		for(AnalyzeAction action : actions)
		{
			menu.add(action);
		}

		// The clear-selection item is appended only for persistent menus that received at least
		// one action, so an empty menu stays empty.
		if(persistent && menu.getItemCount() > 0)
		{
			menu.add(new ClearSelectionMenuItem());
		}

		return menu;
	}

	@Override
	public boolean isApplicable()
	{
		return false;
	}

	@Override
	public void applyToTree(JTree tree)
	{
		for(AnalyzeAction action : actions)
		{
			action.updateForTree(tree);
		}
	}

	public void applyOptions(boolean enabled, boolean showForAllScopes, boolean focusOptions)
	{
		for(AnalyzeAction action : actions)
		{
			action.applyOptions(enabled, showForAllScopes, focusOptions, options.getViewSettings().isActive());
		}
	}

	@Override
	public boolean supportsBatch()
	{
		return false;
	}

	public void resetActions()
	{
		for(AnalyzeAction action : actions)
		{
			action.reset();
		}
	}

	public void applyFilter(TreeViewState filter)
	{
		for(AnalyzeAction action : actions)
		{
			action.applyFilter(filter);
		}
	}

	/**
	 * Returns the first action in list order that matches, or null; with allowSubtype false only
	 * the exact runtime class matches, so a subclass of actionClass is skipped.
	 */
	public AnalyzeAction findAction(Class<? extends AnalyzeAction> actionClass, boolean allowSubtype)
	{
		for(AnalyzeAction action : actions)
		{
			Class<? extends AnalyzeAction> currentClass = action.getClass();

			boolean matches;
			if(allowSubtype)
			{
				matches = actionClass.isAssignableFrom(currentClass);
			}
			else
			{
				matches = currentClass == actionClass;
			}

			if(matches)
			{
				return action;
			}
		}
		return null;
	}

	public void runInlineAsync()
	{
		AnalyzeAction action = findAction(InlineAsyncAction.class, true);
		if(action != null)
		{
			// The synthetic event uses this menu as source, id 0 and an empty command string.
			action.actionPerformed(new ActionEvent(this, 0, ""));
		}
		else
		{
			throw new RuntimeException("Inline async executions action not found");
		}
	}

	/**
	 * Get an action from this menu by class. If no action exists,
	 * an {@link IllegalStateException} is thrown.
	 */
	@SuppressWarnings("unchecked")
	public <T extends AnalyzeAction> T getAction(Class<T> actionTypeCls)
	{
		// isInstance also accepts subclasses, so the first action assignable to the class wins.
		return (T)actions.stream()
				.filter(actionTypeCls::isInstance)
				.map(actionTypeCls::cast)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("No action found for class " + actionTypeCls.getName()));
	}

	public class ClearSelectionMenuItem extends JMenuItem
	{
		private final InfoLabel infoLabel;
		private ActionButton clearButton;

		public ClearSelectionMenuItem()
		{
			super();

			Insets menuItemInsets = getInsets();
			Dimension minIconDim = UIManager.getDimension("MenuItem.minimumIconSize");
			int minIconWidth = minIconDim != null ? minIconDim.width : 16;
			int iconGap = FlatUIUtils.getUIInt("MenuItem.iconTextGap", 4);
			// Shifts the content right past the icon column so it lines up with the text of
			// ordinary items; for example, a left inset of 8 with the defaults 16 and 4 gives 28.
			int leftInset = menuItemInsets.left + minIconWidth + iconGap;
			int rightInset = menuItemInsets.right;
			int bottomInset = menuItemInsets.bottom;

			// MigLayout reads the insets as top, left, bottom, right, so the top uses the "para"
			// gap and the rest use the computed values.
			MigLayout miglayout = new MigLayout("insets para " + leftInset + " " + bottomInset + " " + rightInset,
												"[nogrid]");
			setLayout(miglayout);

			clearButton = new ActionButton(com.zendeno.frontend.FrontendMessages.getMessage("clear.selection.action"),
												 (ActionEvent e) -> clearSelection());
			add(ComponentUtil.wrap(clearButton));

			infoLabel = new InfoLabel(CommonMessages.getText("analysis.selection.info",
						"Because a node is selected in the call tree, the chosen call tree analysis will only operate on selected subtree.<p>Some call tree analyses also work for the entire call tree. If you want to select that scope, you need to clear the current selection first.</p>"));
			infoLabel.applyStyle();
			add(infoLabel);

			// Removing the UI delegate stops the menu-item look from being painted, leaving only
			// the child button and label visible.
			setUI(null);
			// Disabling the item does not disable its children; their enabled state is driven by
			// setVisible and clearSelection instead.
			setEnabled(false);
		}

		@Override
		public void setVisible(boolean visible)
		{
			super.setVisible(visible);

			// Each time the item is shown again, the button and label are re-enabled, undoing the
			// disabling done by clearSelection.
			if(visible)
			{
				clearButton.setEnabled(true);
				infoLabel.setEnabled(true);
			}
		}

		private void clearSelection()
		{
			// After the host clears the selection, the button and label are greyed out until the
			// item is next made visible.
			options.clearSelection();

			clearButton.setEnabled(false);
			infoLabel.setEnabled(false);
		}
	}
}
