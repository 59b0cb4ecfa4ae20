/*
 * Dialog that shows a ShortcutEditor over the shared shortcut schema manager so the user can edit
 * key maps. The scheme name from the constructor is stored before initialize2() runs and is
 * returned as the help key. initialize() saves the shortcut manager before handing over to the
 * base dialog.
 */
package com.welneria.editor;

import com.welneria.bundles.EditorIcons;
import com.welneria.editor.shortcuts.ShortcutManager;
import com.welneria.framework.gui.AbstractDialog;
import com.jidesoft.shortcut.ShortcutEditor;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ShortcutEditorDialog extends AbstractDialog {

    private static final Icon quickfilterIcon = EditorIcons.loadIcon("quickfilter_16.png");
    
    private static final int DEFAULT_WIDTH = 400;
    private static final int DEFAULT_HEIGHT = 600;

    private ShortcutEditor editor;
    private String schemeName;

    public ShortcutEditorDialog(Window parent, String schemeName) {
		super(parent);
		setSchemeName(schemeName);
	}

	private void setSchemeName(String schemeName) {
		this.schemeName = schemeName;
		initialize2();
	}

    @Override
	protected String getHelpKey() {
		return schemeName;
	}

	@Override
	protected String getDialogTitle() {
		return "Edit key map";
	}

	@Override
	protected JComponent computeSize() {
		final ShortcutSchemaManager schemeManager = ShortcutManager.getInstance().getSchemaManager();
		// Each call builds a new ShortcutEditor on the shared schema manager and keeps it in the
		// editor field, with the static quick-filter icon set on its filter field.
		editor = new ShortcutEditor(schemeManager, true);
		editor.getFilterField().setFilterIcon(quickfilterIcon);
		return editor;
	}

	@Override
	protected void initialize() {
		// Saving runs before super.initialize(), so the manager's state is written before the base
		// dialog's own handling.
		ShortcutManager.getInstance().save();
		super.initialize();
	}

	@Override
	protected int getBaseWidth() {
		return DEFAULT_WIDTH;
	}

	@Override
	protected int getBaseHeight() {
		return DEFAULT_HEIGHT;
	}
}
