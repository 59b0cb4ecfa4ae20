/*
 * Toolbar icon-size menu backed by a ShortcutHost: the current size comes from the host's
 * getSettings and a chosen size goes to setSettings, under the group tag "editor".
 */
package com.welneria.editor.keymap;

import com.welneria.keymap.ShortcutHost;
import com.welneria.framework.gui.ToolbarSizeMenu;
import com.welneria.framework.listener.IconSize;

import java.awt.event.ActionListener;

public class EditorKeyMapPanel extends ToolbarSizeMenu implements ActionListener {
    private ShortcutHost delegate;
    
    public EditorKeyMapPanel(ShortcutHost delegate) {
        this.delegate = delegate;
    }
    
    @Override
    protected void setSize(IconSize holder) {
        delegate.setSettings(holder);
    }

    @Override
    protected IconSize getSizeMode() {
        return delegate.getSettings();
    }

    @Override
    protected String getGroupTag() {
        return "editor";
    }
}
