package com.welneria.framework.gui.commandlink;

/**
 * A callback which is notified with the chosen command link button. The parameter is null if no option was chosen.
 */
public interface ChoiceCallback {
    /**
     * Null means no option was chosen.
     */
    void onChoice(CommandLinkButton selected);
}
