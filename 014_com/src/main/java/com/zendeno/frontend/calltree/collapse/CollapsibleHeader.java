/*
 * Header that adds a "collapse recursions" check box under the base header. Its text and
 * visibility come from the collapsed result's match count. Ticking it stores the choice as the
 * default for headers created later, then refreshes the owning view with expansion reset. The
 * check box is created in createComponents before the base components, so setResult and layout can
 * use it.
 */
package com.zendeno.frontend.calltree.collapse;

import com.zendeno.core.filter.MergeResultBase;
import com.zendeno.core.filter.TreeResult;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree2.CallTreeContext;

import javax.swing.JCheckBox;

public abstract class CollapsibleHeader<R extends MergeResultBase> extends HeaderBase
{
	/**
	 * Name set on the check box so it can be looked up by name.
	 */
	public static final String COLLAPSE_NAME = "collapse";
	/**
	 * Static, so the last user choice is shared by every header created later in the same JVM.
	 */
	private static boolean collapsedByDefault = false;

	public static void setCollapsedByDefault(boolean collapsedByDefault)
	{
		CollapsibleHeader.collapsedByDefault = collapsedByDefault;
	}
	
	private JCheckBox checkBox;
	
	public CollapsibleHeader(SessionFrame frame, CallTreeContext treeDataModel, CallTreeAnalysis callTree)
	{
		super(frame, treeDataModel, callTree);
	}
	
	/**
	 * For example, a count of 2 gives "Collapse 2 recursions ..." and shows the box, while 0 hides
	 * it; hiding does not change its selection.
	 */
	public void setResult(R result)
	{
		super.applyResult(result);
		
		int recursionCount = result.getCollapsedResult().getMatchCount();
		checkBox.setText("Collapse " + recursionCount + " recursions in the merged call tree fragment");
		checkBox.setName(COLLAPSE_NAME);
		checkBox.setVisible(recursionCount > 0);
	}
	
	@Override
	protected void createComponents()
	{
		// Created before base components, with its initial state taken from the shared default.
		checkBox = new JCheckBox("", collapsedByDefault);

		super.createComponents();
	}
	
	@Override
	protected void bindListeners()
	{
		super.bindListeners();

		checkBox.addActionListener(e -> {
			// The default is updated before the refresh, so views opened later start in the same
			// state.
			collapsedByDefault = checkBox.isSelected();
			getCallTreeView().refresh(true);
		});
	}

	@Override
	protected void buildLayout()
	{
		super.buildLayout();
		
		// Subclass hook that places extra components between the base layout and the check box.
		addExtras();
		
		add(checkBox, "spanx");
	}
	
	protected void addExtras()
	{
	}
	
	public boolean isCollapsed()
	{
		return checkBox.isSelected();
	}
	
	@Override
	public void copyFrom(HeaderBase oldHeader)
	{
		super.copyFrom(oldHeader);
		
		// Selection is copied only from another CollapsibleHeader; the shared default is left
		// unchanged.
		if (oldHeader instanceof CollapsibleHeader) {
			CollapsibleHeader header = (CollapsibleHeader) oldHeader;
			checkBox.setSelected(header.checkBox.isSelected());
		}
	}
	
	@Override
	public void applyResult(TreeResult result)
	{
		// The cast needs the result to be a MergeResultBase; any other TreeResult fails it.
		setResult((R) result);
	}
}
