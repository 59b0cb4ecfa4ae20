/*
 * Receives a choice from the option panel, stores it as the dialog's result and hides the modal
 * dialog, which lets the caller's wait return; a null choice is ignored unless empty choices are
 * allowed.
 */
package com.welneria.framework.gui.commandlink;

class DialogChoiceListener implements ChoiceCallback {
    final boolean allowEmpty;
    final CommandLinkDialog dialog;

    DialogChoiceListener(CommandLinkDialog dialog, boolean allowEmpty) {
        this.dialog = dialog;
        this.allowEmpty = allowEmpty;
    }

    @Override public void onChoice(CommandLinkButton selectedBot) {
        if (selectedBot == null && !allowEmpty) {
            // Not allowed
            return;
        }

        dialog.result = selectedBot;
        dialog.setVisible(false);
    }
}
