/*
 * Shows a script's returned string in a text panel within a 600 by 400 dialog titled "Script
 * Return Value".
 */
package com.zendeno.frontend.j.c.e.f.g.objects;

import com.welneria.framework.gui.TextDisplayPanel;
import com.zendeno.frontend.widgets.DialogHolder;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import javax.swing.JComponent;

public class ScriptResultDialog extends DialogHolder
{
	private String text;

	public ScriptResultDialog(HeapWalkerView owner, String text)
	{
		super(owner.getSessionSource());
		// The text is stored before createDialog is called.
		this.text = text;
		createDialog();
		// Only the remaining buttons stay visible, because the cancel button is hidden once the
		// dialog exists.
		getCancelButton().setVisible(false);
	}

	@Override
	protected int getPreferredWidth()
	{
		return 600;
	}

	@Override
	protected int getPreferredHeight()
	{
		return 400;
	}

	@Override
	protected JComponent createContent()
	{
		return new TextDisplayPanel(text);
	}

	@Override
	protected String getTitle()
	{
		return "Script Return Value";
	}
}
