/*
 * Dialog wrapping a ShortcutEditor over the shortcut schema manager shared through EditorRegistry,
 * titled with the key map name and subtitled "Edit key map". The static open picks the constructor
 * that matches the owner's type, and both constructors store the name before calling initialize2.
 * Closing notifies EditorRegistry that shortcuts were edited and then performs the normal close,
 * and the preferred size is fixed at 400 by 600.
 */
package com.beldarex.ui;

import com.jidesoft.shortcut.ShortcutEditor;
import com.jidesoft.shortcut.ShortcutSchemaManager;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.AbstractDialog;
import com.studio.scripting.IconLoader;
import com.studio.scripting.settings.EditorRegistry;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ShortcutEditorDialog extends AbstractDialog {

	private static final Icon filterIcon = IconLoader.getIcon("quickfilter_16.png");
	
	private static final int PREFERRED_WIDTH = 400;
	private static final int PREFERRED_HEIGHT = 600;
	
	private ShortcutEditor shortcutEditor;
	private String keyMapName;
	
	/**
	 * Any owner that is not a BaseFrame is cast to BaseDialog, so other window types fail with a
	 * ClassCastException.
	 */
	public static ShortcutEditorDialog open(Window owner, String keyMapName) {
		
		return (owner instanceof BaseFrame) 
				? new ShortcutEditorDialog((BaseFrame)owner, keyMapName) 
				: new ShortcutEditorDialog((BaseDialog)owner, keyMapName);
	}

	private ShortcutEditorDialog(BaseDialog owner, String keyMapName) {
		super(owner);
		
		initialize(keyMapName);
	}
	
	private ShortcutEditorDialog(BaseFrame owner, String keyMapName) {
		super(owner);
		
		initialize(keyMapName);
	}

	private void initialize(String keyMapName) {
		
		// The name is stored before initialize2() runs, so getDialogTitle already returns it if
		// that call reads the title.
		this.keyMapName = keyMapName;

		initialize2();
	}

	@Override
	protected String getDialogTitle() {
		return keyMapName;
	}

	@Override
	protected String getSubtitle() {
		return "Edit key map";
	}

	@Override
	protected JComponent createContent() {
		
		ShortcutSchemaManager shortcutSchemaManager = EditorRegistry.getInstance().getShortcutSchemaManager();
		// The editor is kept in a field so the dialog holds the instance it returned as its
		// content.
		shortcutEditor = new ShortcutEditor(shortcutSchemaManager, true);

		shortcutEditor.getFilterField().setFilterIcon(filterIcon);

		return shortcutEditor;
	}

	@Override
	public void close() {
		
		// The notification runs on every close, whether or not any shortcut was changed.
		EditorRegistry.getInstance().onShortcutsEdited();
		
		super.close();
	}
	
	@Override
	protected int getPreferredWidth() {
		return PREFERRED_WIDTH;
	}

	@Override
	protected int getPreferredHeight() {
		return PREFERRED_HEIGHT;
	}
}
