package com.welneria.framework.gui.commandlink;

public interface CommandListener {
    /** Called when a command is selected via click, Enter, or ESC (null). */
    void commandSelected(CommandLinkButton button);
}
