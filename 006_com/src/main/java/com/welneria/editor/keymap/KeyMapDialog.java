/*
 * OK/Cancel dialog showing a JIDE ShortcutEditor over the ShortcutManager's schema manager, sized
 * 400 by 600, with the schema name as its help key. confirm saves the key map through
 * ShortcutManager before the base class finishes.
 */
package com.welneria.editor.keymap;

import com.welneria.icons.IconLoader;
import com.welneria.keymap.ShortcutManager;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.OkCancelDialog;
import com.jidesoft.shortcut.ShortcutEditor;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JComponent;

public class KeyMapDialog extends OkCancelDialog {
    /**
     * Loaded once with the class and shared by every instance.
     */
    private static final Icon   quickFilterIcon = IconLoader.loadIcon("quickfilter_16.png");
    private static final int    WIDTH           = 400;
    private static final int    HEIGHT          = 600;
    
    /**
     * owner must be an AppFrame or AppDialog; any other Window fails the AppDialog cast with a
     * ClassCastException.
     */
    public static KeyMapDialog create(Window owner, String schemaName) {
        if (owner instanceof AppFrame) {
            return new KeyMapDialog((AppFrame) owner, schemaName);
        } else {
            return new KeyMapDialog((AppDialog) owner, schemaName);
        }
    }
    
    private ShortcutEditor shortcutEditor;
    private String         schemaName;
    
    private KeyMapDialog(AppDialog owner, String schemaName) {
        super(owner);
        initialize(schemaName);
    }

    private KeyMapDialog(AppFrame owner, String schemaName) {
        super(owner);
        initialize(schemaName);
    }

    private void initialize(String schemaName) {
        // schemaName is stored before buildDialog so getHelpKey returns it from the start.
        this.schemaName = schemaName;
        
        buildDialog();
    }

    @Override
    protected String getHelpKey() {
        return schemaName;
    }

    @Override
    protected String getDialogTitle2() {
        return "Edit key map";
    }

    @Override
    protected JComponent createContent() {
        // Get shortcut schema manager
        ShortcutSchemaManager schemaManager = ShortcutManager.getInstance().getSchemaManager();
         
        // Create shortcut editor
        shortcutEditor = new ShortcutEditor(schemaManager, true);
        shortcutEditor.getFilterField().setFilterIcon(quickFilterIcon);
         
        return shortcutEditor;
    }
    
    @Override
    protected void confirm() {
        // The base confirm runs only after saveKeymap returns.
        ShortcutManager.getInstance().saveKeymap();
        
        super.confirm();
    }
    
    @Override
    protected int getContentWidth() {
        return WIDTH;
    }
    
    @Override
    protected int getContentHeight() {
        return HEIGHT;
    }
}
