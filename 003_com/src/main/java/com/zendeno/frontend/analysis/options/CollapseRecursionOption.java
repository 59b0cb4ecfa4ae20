/*
 * Options panel that adds a checkbox for collapsing call tree recursions, labelled with the
 * model's recursion count and hidden when there are none. A static flag holds the last checkbox
 * choice, seeds the checkbox of each new panel, and is updated on every click, which also
 * refreshes the owning panel.
 */
package com.zendeno.frontend.analysis.options;

import javax.swing.JCheckBox;

import com.zendeno.core.model.TreeData;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree.NodeValue;

/**
 * Abstract base class for an options panel with a checkbox that allows recursions in a call tree to be collapsed
 */
public abstract class CollapseRecursionOption<R extends TreeData> extends OptionsPanel
{
	public static final String COLLAPSE_NAME = "collapse";

	private static boolean s_collapsed = false;

	/**
	 * Sets the collapse state that is shared by all instances
	 */
	public static void setCollapsed(boolean collapsed)
	{
		s_collapsed = collapsed;
	}

	private JCheckBox m_checkBox;

	public CollapseRecursionOption(FrontendSession session, NodeValue parentView,
								   AnalysisPanel mainPanel)
	{
		super(session, parentView, mainPanel);
	}

	public void updateCheckBox(R model)
	{
		super.bindModel(model);

		// A count of zero hides the checkbox.
		int count = model.getRecursions().getCount();
		m_checkBox.setText(CommonMessages.getString("collapse.0.recursions.checkbox", count));
		m_checkBox.setName(COLLAPSE_NAME);
		m_checkBox.setVisible(count > 0);
	}

	@Override
	protected void createComponents()
	{
		// Created before the superclass runs and seeded from the shared flag, so a new panel
		// starts with the last choice made in any panel.
		m_checkBox = new JCheckBox("", s_collapsed);

		super.createComponents();
	}

	@Override
	protected void bindListeners()
	{
		super.bindListeners();

		m_checkBox.addActionListener(e -> {
			s_collapsed = m_checkBox.isSelected();
			getOwner().refresh(true);
		});
	}

	@Override
	protected void layoutComponents()
	{
		super.layoutComponents();

		addExtraComponents();

		// The checkbox follows any subclass extra components and spans all columns, starting a new
		// row when needsNewline is true.
		add(m_checkBox, "spanx" + (needsNewline() ? ",newline" : ""));
	}

	protected void addExtraComponents()
	{
	}

	public boolean isCollapsed()
	{
		return m_checkBox.isSelected();
	}

	@Override
	public void copyStateFrom(OptionsPanel other)
	{
		if(other instanceof CollapseRecursionOption)
		{
			CollapseRecursionOption<?> collapseRecursionOption = (CollapseRecursionOption<?>)other;
			// setSelected does not fire action listeners, so copying neither updates the shared
			// flag nor triggers a refresh.
			m_checkBox.setSelected(collapseRecursionOption.m_checkBox.isSelected());
		}
	}

	@Override
	public void bindModel(Object model)
	{
		// The unchecked cast fails at the model.getRecursions call if the model is not an R;
		// updateCheckBox calls the superclass bindModel, so there is no recursion.
		updateCheckBox((R) model);
	}
}
