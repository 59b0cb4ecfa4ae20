/*
 * Icon-size menu that stores its choice in the given DocumentModel: setIconSize and getIconSize go
 * straight to the model, and the settings key is always "editor".
 */
package com.welneria.editor;

import com.welneria.framework.gui.IconSizeMenu;
import com.welneria.framework.listener.IconSize;
import com.welneria.manifest.config.DocumentModel;

import java.awt.event.ActionListener;

public class EditorMenuHandler extends IconSizeMenu implements ActionListener
{
	private DocumentModel context;
	
	public EditorMenuHandler(DocumentModel context)
	{
		this.context = context;
	}
	
	@Override
	protected void setIconSize(IconSize iconSize)
	{
		context.setIconSize(iconSize);
	}

	@Override
	protected IconSize getIconSize()
	{
		return context.getIconSize();
	}

	@Override
	protected String getSettingsKey()
	{
		return "editor";
	}
}
