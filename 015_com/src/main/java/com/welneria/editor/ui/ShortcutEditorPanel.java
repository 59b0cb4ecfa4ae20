/*
 * Adapts the shortcut editor to the application's look and feel. The filter field is set to match
 * from the start of names. With the Darcula theme, the command list marks modified shortcuts in a
 * Darcula color. The key-capture field gets an installed hint label, a fixed height under the
 * custom look and feel, a background drawn by a helper, and a focus state decided by that helper.
 * The base editor calls each factory method and owns the components it returns.
 */
package com.welneria.editor.ui;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.PrefixFilterField;
import com.welneria.framework.gui.ShortcutFieldHelper;
import com.welneria.framework.gui.SizeConstants;
import com.intellij.ui.DarculaColors;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.shortcut.CommandListCellRenderer;
import com.jidesoft.shortcut.ShortcutEditor;
import com.jidesoft.shortcut.ShortcutField;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ListCellRenderer;

@SuppressWarnings("serial")
class ShortcutEditorPanel extends ShortcutEditor {

    public ShortcutEditorPanel(ShortcutSchemaManager schemaManager) {
        super(schemaManager, true);
    }

    @Override
    protected QuickFilterField createFilterField()
    {
    	PrefixFilterField prefixFilterField = new PrefixFilterField();
    	prefixFilterField.setFromStart(true);
    	
        return prefixFilterField;
    }
    
    @Override
    protected ListCellRenderer createListCellRenderer() {
        return new CommandListCellRenderer(this) {
        	
        	{
	        	if (EditorUiUtils.isDarcula()) {
	        		// COLOR_MODIFIED is set in the instance initializer, so it is in place before
	        		// the renderer paints any cell; other themes keep the inherited color.
	        		this.COLOR_MODIFIED = DarculaColors.BLUE;
	        	}
        	}
        	
        };
    }
    
    @Override
    protected ShortcutField createShortcutField() {
    	return new ShortcutField() {
        	
        	{
        		ShortcutFieldHelper.installHintLabel(this, this._hintLabel);
        	}
            
            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                
                if (EditorUiUtils.isCustomLookAndFeel()) {
                    // Only the height is replaced; the width still comes from the base field's
                    // preferred size.
                    size.height = SizeConstants.FIELD_HEIGHT;
                }
                
                return(size);
            }
            
            @Override
            protected void paintComponent(Graphics g) {
                // The helper background is drawn first so the field's own painting lands on top of
                // it.
                ShortcutFieldHelper.paintBackground(g, this);
                super.paintComponent(g);
            }
            
            @Override
            public boolean hasFocus() {
                // The base focus state is passed to the helper, which gives the final answer.
                return(ShortcutFieldHelper.resolveFocus(this, super.hasFocus()));
            }
            
        };
    }
    
}
