/*
 * Shows the shortcut schema manager from ShortcutRegistry in a ShortcutEditorPanel, at a fixed 400
 * by 600 size. Confirming saves all schemas through the registry before the base dialog's OK
 * handling runs. The constructor calls initDialog itself, so the dialog is ready once constructed.
 */
package com.welneria.editor.ui;

import com.welneria.editor.shortcut.ShortcutRegistry;
import com.welneria.framework.gui.DialogBase;

import com.jidesoft.shortcut.ShortcutEditor;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.Window;

import javax.swing.JComponent;

public class KeyMapDialog extends DialogBase {
    
    private static final int PREFERRED_WIDTH = 400;
    private static final int PREFERRED_HEIGHT = 600;
    
    private ShortcutEditor shortcutEditor;
    
    public KeyMapDialog(Window parent) {
        super(parent);
        initDialog();
    }
    
    @Override
    protected String getDialogTitle() {
        return("Edit key map");
    }
    
    @Override
    protected JComponent createMainComponent() {
        ShortcutSchemaManager schemaManager = ShortcutRegistry.getInstance().getSchemaManager();
        
        shortcutEditor = new ShortcutEditorPanel(schemaManager);
        
        return(shortcutEditor);
    }
    
    @Override
    protected void doOk() {
        ShortcutRegistry.getInstance().saveSchemas();
        
        super.doOk();
    }
    
    @Override
    protected int getDialogWidth() {
        return(PREFERRED_WIDTH);
    }
    
    @Override
    protected int getDialogHeight() {
        return(PREFERRED_HEIGHT);
    }
    
}
