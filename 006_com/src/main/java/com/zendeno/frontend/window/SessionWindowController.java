/*
 * Toolbar icon size menu backed by the configuration store. Choosing a size stores and saves it,
 * then refreshes every open application frame whose content can refresh, and the current size is
 * read back from the same store.
 */
package com.zendeno.frontend.window;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ToolbarSizeMenu;
import com.welneria.framework.gui.menutoolbar.Refreshable;
import com.welneria.framework.listener.IconSize;
import com.zendeno.session.ConfigStore;

import java.awt.Frame;

public class SessionWindowController extends ToolbarSizeMenu
{
    @Override
    protected void setSize(IconSize size) {
        ConfigStore store = ConfigStore.getInstance();
        store.getOptionsStore().setIconMode(size);
        store.saveDefault();
        refreshAll();
    }

    private void refreshAll() {
        // Skips frames that are not AppFrame and contents that do not implement Refreshable.
        for (Frame frame : AppFrame.getFrames()) {
            if (frame instanceof AppFrame) {
                Object content = ((AppFrame)frame).getContent();
                if (content instanceof Refreshable)
                    ((Refreshable)content).refresh();
            }
        }
    }

    @Override
    protected IconSize getSizeMode() {
        return ConfigStore.getInstance().getOptionsStore().getIconMode();
    }
}
