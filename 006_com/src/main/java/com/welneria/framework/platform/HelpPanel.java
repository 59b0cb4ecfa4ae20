package com.welneria.framework.platform;

/**
 * Told when the user changes a selection (checked tree items, the chosen JDK) so the owner can
 * update its state.
 */
public interface HelpPanel {
    void onSelectionChanged();
}
