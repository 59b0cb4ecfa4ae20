package com.welneria.framework.listener;

/**
 * Switch for the check of editor shortcuts against the system hotkeys of macOS. The script editors
 * read the system hotkeys only while it is on; a host that must not touch them turns it off before
 * opening an editor.
 */
public class HotkeyConfig {

    public static volatile boolean enabled = true;

    private HotkeyConfig() {
    }
}
