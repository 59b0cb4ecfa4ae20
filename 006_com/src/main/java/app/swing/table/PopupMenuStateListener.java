package app.swing.table;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Keeps the closing flag of the menu in step with the popup and
 * reports a cancel when the popup is hidden without a choice.
 */
class PopupMenuStateListener implements PopupMenuListener {

    /**
     * The editor using this handler.
     */
    PopupMenuStateListener(ImageOptionMenu editor) {
        this.owner = editor;
    }

    /**
     * A cancelled popup always reports a cancel, whatever the flag.
     */
    public void popupMenuCanceled(PopupMenuEvent event) {
        ImageOptionMenu.setClosing(owner, true);
        owner.fireCancelled();
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
        // Hiding reports a cancel only when no choice cleared the flag first.
        if (ImageOptionMenu.isClosing(owner)) {
            owner.fireCancelled();
        }
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
        // Each opening starts as a cancel until something is chosen.
        ImageOptionMenu.setClosing(owner, true);
    }

    private final ImageOptionMenu owner;
}
