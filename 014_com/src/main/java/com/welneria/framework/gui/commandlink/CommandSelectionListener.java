/*
 * Receives the chosen button, or null when Escape cancels the choice.
 */
package com.welneria.framework.gui.commandlink;

public interface CommandSelectionListener {

    void commandSelected(CommandLinkButton selectedButton);
}
