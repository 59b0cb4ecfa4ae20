/*
 * Dialog that shows a shortcut editor over the KeyMapManager schema and saves the key map when
 * applySize runs.
 */
package com.welneria.editor;

import com.welneria.framework.gui.ConfirmDialog;
import com.welneria.manifest.Messages2;
import com.welneria.manifest.config.KeyMapManager;
import com.jidesoft.shortcut.ShortcutEditor;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.Window;

import javax.swing.JComponent;

public class ShortcutEditorDialog extends ConfirmDialog
{
	private static final int DEFAULT_WIDTH = 400;
	private static final int DEFAULT_HEIGHT = 600;

	private ShortcutEditor editor;

	public ShortcutEditorDialog(Window owner)
	{
		super(owner);
		initialize();
	}
	
	@Override
	protected String createTitle()
	{
		return Messages2.get("edit.key.map.title");
	}

	@Override
	protected JComponent getScaledSavedBounds()
	{
		// Built on the schema manager held by KeyMapManager, the same one whose changes applySize
		// saves.
		ShortcutSchemaManager shortcutManager = KeyMapManager.getInstance().getSchemaManager();
		editor = new ShortcutEditorPanel(shortcutManager);
		return editor;
	}

	@Override
	protected void applySize()
	{
		// Key map changes are saved before the base dialog's applySize runs.
		KeyMapManager.getInstance().saveChanges();
		super.applySize();
	}

	@Override
	protected int getBaseWidth()
	{
		return DEFAULT_WIDTH;
	}

	@Override
	protected int getBaseHeight()
	{
		return DEFAULT_HEIGHT;
	}
}
