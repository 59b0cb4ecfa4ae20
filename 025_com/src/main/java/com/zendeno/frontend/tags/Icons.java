package com.zendeno.frontend.tags;

import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;

/**
 * Icons of the session settings pages.
 */
public class Icons {
    public static final Icon OPEN_ICON = DialogUtil.loadIcon("open_16.png");
    public static final Icon SAVE_ICON = DialogUtil.loadIcon("save_16.png");
    public static final Icon TEMPLATES_ICON = DialogUtil.loadIcon("templates_16.png");
    public static final Icon TRIGGER_SET = DialogUtil.loadIcon("trigger_set_16.png");

    private Icons() {
    }
}
