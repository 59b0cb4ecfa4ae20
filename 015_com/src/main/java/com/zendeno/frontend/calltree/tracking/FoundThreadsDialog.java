/*
 * Modal list dialog in which the user picks exactly one of several found threads. Each row is
 * drawn with the icon that matches its thread, and an optional subtitle is placed under the list.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.ListSupport;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.ResourceStrings;
import com.welneria.framework.gui.renderer.LabelListCellRenderer;
import com.zendeno.core.calltree.ThreadNode;
import com.zendeno.frontend.ui.common.threads.ThreadIcons;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JPanel;

public class FoundThreadsDialog extends ListSelectionDialog<ThreadNode>
{
	private String subtitle;

	public FoundThreadsDialog(ResourceStrings resourceStrings, String text, String subtitle)
	{
		super(resourceStrings, null, "Found Threads", text, 600, 400);
		this.subtitle = subtitle;
		// subtitle is assigned before initDialog() because addFooter reads it while the dialog is
		// built.
		initDialog();
		// Relabelled only after initDialog(), once the OK button exists.
		getOkButton().setText("Show Thread");
	}

	@Override
	protected boolean isMultiSelect()
	{
		return false;
	}

	@Override
	protected boolean isFilterShown()
	{
		return false;
	}
	
	@Override
	protected void initList()
	{
		super.initList();
		// Keeps the base label rendering and only swaps in the icon that ThreadIcons picks for
		// each row's value.
		ListSupport.installRenderer(getList(), new LabelListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setIcon(ThreadIcons.getIcon(value));
				return this;
			}
		});
	}
	
	@Override
	protected void addFooter(JPanel panel)
	{
		super.addFooter(panel);

		// A null subtitle adds nothing. Otherwise "spanx, growx" lets the text span the full
		// footer row and wrap to its width.
		if (subtitle != null)
			panel.add(new MultiLineLabel(subtitle), "spanx, growx");
	}
}
