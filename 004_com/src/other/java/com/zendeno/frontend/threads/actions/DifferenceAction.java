/*
 * Base for toolbar actions that show a difference. It sets the shared name, the small and large
 * diff icons and the Ctrl+Alt+D shortcut, and asks each subclass for its tooltip text.
 */
package com.zendeno.frontend.threads.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

// 显示差异操作
public abstract class DifferenceAction extends ToolbarAction {
    private static final Icon smallIcon = FrontendUtil.loadImage("diff_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("diff_24.png");

    public static final KeyStroke shortcutKey = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
    // 差异描述，由子类实现
    protected abstract String getDescription();

    public DifferenceAction() {
        putValue(NAME, FrontendMessages.getMessage("show.difference.action"));
        // Called from this constructor, so a subclass override runs before that subclass's own
        // fields are assigned and must not depend on them.
        putValue(SHORT_DESCRIPTION, getDescription());
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(ACCELERATOR_KEY, shortcutKey);
    }
}
