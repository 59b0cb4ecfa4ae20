/*
 * Heap walker settings page that embeds a DefaultViewSettings dialog's content panel and forwards
 * reset and completion to it. onReset reloads the dialog from its model, and isComplete returns
 * the dialog's applyChanges result. The dialog is created only when the application is not in
 * console mode.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.PagePanel;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;

import java.awt.BorderLayout;

class ObjectSetsPanel extends PagePanel {
    private DefaultViewSettings content;
    final HeapWalkerSettings parent;

    ObjectSetsPanel(HeapWalkerSettings parent) {
        super(parent);
        this.parent = parent;
        createContent();
        layoutContent();
    }

    private void createContent() {
        boolean consoleMode = FrontendApplication.getInstance().isConsoleMode();
        if (!consoleMode) {
            content = new DefaultViewSettings((FrontendFrame) parent.getSettingsHost());
        }
    }

    private void layoutContent() {
        setLayout(new BorderLayout());
        add(content.getSinglePanel(), BorderLayout.CENTER);
    }

    @Override
    protected void onReset() {
        content.loadFromModel();
    }

    @Override
    public boolean isComplete() {
        // Returning applyChanges' result lets the embedded dialog decide whether the page may
        // complete.
        return content.applyChanges();
    }
}
