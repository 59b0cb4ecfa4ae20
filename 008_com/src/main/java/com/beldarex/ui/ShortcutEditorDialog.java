package com.beldarex.ui;

import com.jidesoft.shortcut.ShortcutEditor;
import com.jidesoft.shortcut.ShortcutSchemaManager;
import com.welneria.framework.gui.BaseFrame;
import com.sylanex.widgets.OwnedDialog;
import com.sylanex.widgets.StartupBaseDialog;
import com.studio.scripting.IconLoader;
import com.studio.scripting.settings.EditorRegistry;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Dialog for editing the shared shortcut schema; its title is the key map name passed in.
 */
public class ShortcutEditorDialog extends StartupBaseDialog {

	private static final Icon filterIcon = IconLoader.getIcon("quickfilter_16.png");
	
	private static final int PREFERRED_WIDTH = 400;
	private static final int PREFERRED_HEIGHT = 600;
	
	private ShortcutEditor shortcutEditor;
	private String keyMapName;
	
	/**
	 * Any owner that is not a BaseFrame is cast to OwnedDialog, so other window types fail with a
	 * ClassCastException.
	 */
	public static ShortcutEditorDialog open(Window owner, String keyMapName) {
		
		return (owner instanceof BaseFrame) 
				? new ShortcutEditorDialog((BaseFrame)owner, keyMapName) 
				: new ShortcutEditorDialog((OwnedDialog)owner, keyMapName);
	}

	private ShortcutEditorDialog(OwnedDialog owner, String keyMapName) {
		super(owner);
		
		initialize(keyMapName);
	}
	
	private ShortcutEditorDialog(BaseFrame owner, String keyMapName) {
		super(owner);
		
		initialize(keyMapName);
	}

	private void initialize(String keyMapName) {
		
		// Must be set before initComponents, which may read the title through getDialogTitle.
		this.keyMapName = keyMapName;

		initComponents();
	}

	@Override
	protected String getDialogTitle() {
		return keyMapName;
	}

	@Override
	protected String getDescription() {
		return "Edit key map";
	}

	@Override
	protected JComponent createEditor() {
		
		ShortcutSchemaManager shortcutSchemaManager = EditorRegistry.getInstance().getShortcutSchemaManager();
		// Keeps the editor in a field so the filter icon can be set after it is created.
		shortcutEditor = new ShortcutEditor(shortcutSchemaManager, true);

		shortcutEditor.getFilterField().setFilterIcon(filterIcon);

		return shortcutEditor;
	}

	@Override
	protected void onClose() {
		
		// Notifies the registry before the base close runs, so edited shortcuts are applied
		// whenever the dialog closes.
		EditorRegistry.getInstance().onShortcutsEdited();
		
		super.onClose();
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
