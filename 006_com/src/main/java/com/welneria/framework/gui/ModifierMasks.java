package com.welneria.framework.gui;

import com.install4j.api.Util;

import java.awt.event.InputEvent;

/**
 * Key modifier masks that differ by platform.
 */
public class ModifierMasks {

    /** The modifier of menu shortcuts: Command on macOS, Ctrl elsewhere. */
    public static final int MENU_SHORTCUT_MASK = Util.isMacOS() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;

    private ModifierMasks() {
    }
}
