/*
 * Shortcut editor with a filter field set to match from the start, a light-or-dark color for
 * modified entries, and a shortcut field whose hint, background and focus state are handled by
 * ComponentPainter.
 */
package com.welneria.editor;

import com.welneria.framework.gui.ComponentPainter;
import com.welneria.framework.gui.StartsWithFilterField;
import com.welneria.framework.gui.ThemeColors;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.shortcut.CommandListCellRenderer;
import com.jidesoft.shortcut.ShortcutEditor;
import com.jidesoft.shortcut.ShortcutField;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.Graphics;

import javax.swing.ListCellRenderer;

class ShortcutEditorPanel extends ShortcutEditor
{
	public ShortcutEditorPanel(ShortcutSchemaManager manager)
	{
		super(manager, true);
	}

	@Override
	protected QuickFilterField createFilterField()
	{
		StartsWithFilterField filterField = new StartsWithFilterField();
		filterField.setFromStart(true);
		return filterField;
	}

	@Override
	protected ListCellRenderer createListCellRenderer()
	{
		return new CommandListCellRenderer(this)
		{
		{
			// Runs in the renderer's instance initializer, replacing COLOR_MODIFIED with a
			// light-or-dark variant of itself.
			COLOR_MODIFIED = new LightOrDarkColor(COLOR_MODIFIED, ThemeColors.modifiedContrastColor);
		}};
	}
	
	@Override
	protected ShortcutField createShortcutField()
	{
		return new ShortcutField()
		{
			{
				// Installs the field's hint label through ComponentPainter when the field is
				// constructed.
				ComponentPainter.installHintLabel(this, _hintLabel);
			}
			
			@Override
			protected void paintComponent(Graphics g)
			{
				// The background is painted before the standard painting so that it lies
				// underneath.
				ComponentPainter.paintBackground(g, this);
				super.paintComponent(g);
			}
			
			@Override
			public boolean hasFocus()
			{
				// Focus is reported by ComponentPainter rather than by the default check.
				return ComponentPainter.isFocusOwner(this);
			}
		};
	}
}
