/*
 * Toolbar and menu action that forwards export clicks to a target Action set from outside. It is
 * enabled only when it is unlocked and a target is set. Both setters recompute this state, and the
 * action starts locked and disabled.
 */
package com.zendeno.frontend.actions2;

import com.app.ui.LayoutConstants;
import com.app.ui.ShortcutMenu;
import com.zendeno.frontend.FrontendApplication;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ExportViewAction extends LayoutConstants {

    /**
     * Key R combined with the platform shortcut mask taken from ShortcutMenu.
     */
    public static final KeyStroke exportKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_R, ShortcutMenu.shortcutMask);
    private static final Icon exportSmallIcon = FrontendApplication.loadImageIcon("export_16.png");
    private static final Icon exportLargeIcon = FrontendApplication.loadImageIcon("export_24.png");

    private Action target;

    private boolean locked = true;

    public ExportViewAction() {
        setEnabled(false);
        putValue(NAME, "Export View");
        putValue(SMALL_ICON, exportSmallIcon);
        putValue("largeIcon", exportLargeIcon);
        putValue(SHORT_DESCRIPTION, "Export view or its data to an external format like HTML or XML");
        putValue(ACCELERATOR_KEY, exportKeyStroke);
    }

    public void setTarget(Action target) {
        this.target = target;
        updateEnabled();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        updateEnabled();
    }

    public void actionPerformed(ActionEvent actionEvent) {
        if (target != null) {
            target.actionPerformed(actionEvent);
        }
    }

    /**
     * For example, setTarget(a) while locked keeps the action disabled, then setLocked(false)
     * enables it, and setTarget(null) disables it again.
     */
    private void updateEnabled() {
        setEnabled(!locked && target != null);
    }
}
