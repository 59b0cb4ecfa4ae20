/*
 * Dialog in which the user picks which open window to jump to when several could show the same
 * execution site. Rows show each window's display name and frame icon. The header message depends
 * on whether the listed windows point at more than one distinct target.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.IconListCellRenderer;
import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.ResourceStrings;
import com.zendeno.frontend.FrontendContext;

import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JPanel;

public class TargetWindowDialog extends ListSelectionDialog<FrontendContext>
{
	private static final int MIN_WIDTH = 500;
	private static final int MIN_HEIGHT = 400;

	/**
	 * Created in addHeader, so setItems can only update it after the header has been added.
	 */
	private MultiLineLabel messageLabel;

	public TargetWindowDialog(ResourceStrings resourceStrings)
	{
		super(resourceStrings, null, "Select Target Window", "", MIN_WIDTH, MIN_HEIGHT);
	}

	@Override
	protected boolean isDescriptionShown()
	{
		return false;
	}
	
	@Override
	protected void initList()
	{
		super.initList();
		JList list = getList();
		list.setCellRenderer(new TargetWindowRenderer());
	}

	@Override
	protected boolean isFilterShown()
	{
		return false;
	}
	
	@Override
	protected String getRowConstraints()
	{
		// A single row constraint that leaves its height at preferred size.
		return "[]";
	}

	@Override
	protected void addHeader(JPanel panel)
	{
		messageLabel = new MultiLineLabel();
		panel.add(messageLabel, "newline, growx, gapbottom unrel");
	}
	
	@Override
	public void setItems(List<FrontendContext> items)
	{
		super.setItems(items);
		// Distinct targets are counted by equals/hashCode. Three windows where two share one
		// target give 2 distinct targets and the multiple-windows text; three windows on one
		// target give 1 and the same-VM text.
		Set<Object> targets = new HashSet<Object>();
		for (FrontendContext window : items)
			targets.add(window.getConnection().getTarget());
		updateMessage(targets.size() > 1);
	}

	private void updateMessage(boolean multipleTargets)
	{
		String resolveText;
		if (multipleTargets)
			resolveText = "<b>The selected execution site was found in multiple open windows.</b>";
		else
			resolveText = "<b>Multiple windows are open for the same remote VM.</b> It is recommended to only keep one window open for any VM in order to avoid this dialog.";
		// The text uses HTML tags for bold and line breaks, and the closing instruction is the
		// same in both cases.
		messageLabel.setText(resolveText + "<br><br>Please select the window that you would like to jump to.");
	}
	
	private static class TargetWindowRenderer extends IconListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			FrontendContext context = (FrontendContext) value;
			// Passes the display name to the base renderer instead of the context object itself.
			super.getListCellRendererComponent(list, context.getDisplayName(), index, isSelected, cellHasFocus);
			setIcon(context.getFrameIcon());
			return this;
		}
	}
}
