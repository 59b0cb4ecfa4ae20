/*
 * Builds the window where the user picks a removal mode and, for ALL_INVOCATIONS, the level at
 * which matching invocations are removed. createContent lays out one radio row per mode with a
 * help label, and refreshDescriptions rewrites those help texts whenever the level combo changes.
 * Each time the window is shown, setVisible2 updates the combo's choices from the view's current
 * aggregation level. The choice is read back through getSelectedMode and getSelectedLevel.
 */
package com.zendeno.frontend.noderemoval;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ThreadRef;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.NodeKind;
import com.zendeno.frontend.d.display.ManagedWindow;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class RemovalModePanel extends ManagedWindow
{
	private EnumRadioButtonGroup<RemovalMode> modeSelector;
	private EnumComboPanel<ThreadRef> levelSelector;
	/**
	 * Holds only the rows that were actually added, so a hidden SELF_VALUE row has no entry and is
	 * never refreshed.
	 */
	private EnumMap<RemovalMode, HelpLabel> radioRows = new EnumMap<RemovalMode, HelpLabel>(RemovalMode.class);
	private CallTreeContext view;
	/**
	 * Aggregation level seen the last time the window was shown; the combo's values are rebuilt
	 * only when the current level differs from it.
	 */
	private AggregationLevel lastViewType;

	public RemovalModePanel(CallTreeContext view)
	{
		super(view.getFrontend());
		this.view = view;
		initializeSelectors();
	}

	@Override
	protected int getDefaultWidth()
	{
		return 400;
	}

	@Override
	protected int getDefaultHeight()
	{
		return -1;
	}

	public RemovalMode getSelectedMode()
	{
		return modeSelector.getSelected();
	}

	/**
	 * Returns null unless ALL_INVOCATIONS is chosen, because the level applies only to removing
	 * all invocations.
	 */
	public ThreadRef getSelectedLevel()
	{
		boolean enabled = modeSelector.isSelected(RemovalMode.ALL_INVOCATIONS);
		return enabled ? levelSelector.getSelectedValue() : null;
	}

	@Override
	protected JComponent createContent()
	{
		modeSelector = new EnumRadioButtonGroup<RemovalMode>(RemovalMode.values())
		{
			@Override
			protected String getLabel(RemovalMode mode)
			{
				return mode.getLabel(view.getUnit());
			}
		};
		levelSelector = new EnumComboPanel<ThreadRef>(ThreadRef.values());
		// The descriptions embed the chosen level, so they are rewritten on each combo change.
		levelSelector.addActionListener(event -> refreshDescriptions());

		JPanel result = new JPanel(new MigLayout("insets 0, hidemode 3", "[][]"));
		result.add(new JLabel(CommonMessages.getString("node.removal.modes.label")), "spanx, wrap para");
		for (RemovalMode mode : RemovalMode.values())
		{
			// Views that hide self values get no SELF_VALUE option at all.
			if (view.isSelfValueHidden() && mode == RemovalMode.SELF_VALUE)
				continue;

			boolean withLevelSelector = mode == RemovalMode.ALL_INVOCATIONS;
			JRadioButton button = modeSelector.getButton(mode);
			// The ALL_INVOCATIONS row spans and splits its cell so that the infix label and the
			// level combo sit on the same line as its radio button.
			result.add(button, "h " + ThemeColors.ROW_HEIGHT + (withLevelSelector ? ", spanx, split" : ""));
			if (withLevelSelector)
			{
				button.setText(button.getText());
				result.add(SwingUtils.bindState(new JLabel(" " + CommonMessages.getString("removal.mode.infix")), levelSelector), "gapleft 0");
				result.add(levelSelector);
			}
			HelpLabel helpLabel = new HelpLabel("", button);
			result.add(helpLabel, "wrap");
			radioRows.put(mode, helpLabel);
		}

		// Fills the help texts once all rows exist; until this call they are empty strings.
		refreshDescriptions();

		return result;
	}

	private void refreshDescriptions()
	{
		for (Map.Entry<RemovalMode, HelpLabel> entry : radioRows.entrySet())
		{
			entry.getValue().setHelpText(entry.getKey().getDescription(levelSelector.getSelectedValue(), view.getUnit()));
		}
	}

	@Override
	public void setVisible2(boolean visible)
	{
		if (visible)
		{
			// The level combo is shown only when the selected tree node is a traced node.
			boolean visible2 = isRemovalApplicable();
			levelSelector.setVisible(visible2);
			AggregationLevel viewType = view.getAggregationLevel();
			if (viewType != lastViewType)
				levelSelector.setValues(allowedLevels(viewType));

			// The first allowed level is preselected every time the window is shown, which
			// discards any earlier choice.
			levelSelector.selectFirst();
			lastViewType = viewType;
		}

		super.setVisible2(visible);
	}

	/**
	 * False when nothing is selected, when the selection is not a CallTreeNode, or when its class
	 * info is null or not traced according to NodeKind.isTraced.
	 */
	private boolean isRemovalApplicable()
	{
		TreePath selectionPath = view.getTreeView().getTreePanel().getTree().getSelectionPath();
		if (selectionPath != null)
		{
			Object lastPathComponent = selectionPath.getLastPathComponent();
			if (lastPathComponent instanceof CallTreeNode)
			{
				ClassInfo classInfo = ((CallTreeNode) lastPathComponent).getNodeData();
				return classInfo != null && NodeKind.isTraced(classInfo.getTraceMode());
			}
		}
		return false;
	}


	/**
	 * A METHOD view offers every level, CLASS and JEE_SPRING views offer CLASS and PACKAGE, and a
	 * PACKAGE view offers only PACKAGE; any other value reaches the exception.
	 */
	private EnumSet<ThreadRef> allowedLevels(AggregationLevel viewType)
	{
		switch (viewType)
		{
			case METHOD:
				return EnumSet.allOf(ThreadRef.class);
			case JEE_SPRING:
			case CLASS:
				return EnumSet.of(ThreadRef.CLASS, ThreadRef.PACKAGE);
			case PACKAGE:
				return EnumSet.of(ThreadRef.PACKAGE);
		}
		throw new IllegalStateException(viewType.name());
	}

	@Override
	protected String getWindowTitle()
	{
		return CommonMessages.getString("remove.mode.title");
	}
}
