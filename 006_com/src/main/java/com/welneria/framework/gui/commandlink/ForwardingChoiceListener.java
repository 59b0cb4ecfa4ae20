/*
 * Adapts the panel's choice callback to a selection listener, passing the chosen button, or null
 * on Escape, straight to selectionMade; the stored panel is not read.
 */
package com.welneria.framework.gui.commandlink;

class ForwardingChoiceListener implements ChoiceCallback {
    final com.welneria.framework.gui.selection.SelectionListener target;
    final OptionPanel panel;

    ForwardingChoiceListener(OptionPanel panel, com.welneria.framework.gui.selection.SelectionListener target) {
        this.panel = panel;
        this.target = target;
    }

    @Override public void onChoice(CommandLinkButton selectedBot) {
        target.selectionMade(selectedBot);
    }
}
