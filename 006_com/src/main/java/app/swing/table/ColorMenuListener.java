package app.swing.table;

import javax.swing.JPopupMenu;

/**
   Interface for object that would like to respond to events
   produced by color choice menu.
*/
interface ColorMenuListener {
    /**
     * Receives the popup and the chosen value, or null when no color was picked.
     */
    public void onSelected(JPopupMenu menu, Object value);

    /** Menu is about to close */
    public void onClosed();
}
