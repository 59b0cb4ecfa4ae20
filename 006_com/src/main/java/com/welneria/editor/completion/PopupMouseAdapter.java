/*
 * Accepts the popup's current selection on a double click in the list, and leaves single clicks to
 * the list's normal selection handling.
 */
package com.welneria.editor.completion;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupMouseAdapter extends MouseAdapter
{
    final CompletionPopup popup;

    PopupMouseAdapter(CompletionPopup popup)
    {
        this.popup = popup;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        // The count must be exactly two, so a triple click does not accept the selection again.
        if (e.getClickCount() == 2)
        {
            popup.acceptSelection();
        }
    }
}
