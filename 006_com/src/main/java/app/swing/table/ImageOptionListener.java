package app.swing.table;

import javax.swing.JPopupMenu;

interface ImageOptionListener {


    /**
     * receives the selection
     */
    public void onSelect(JPopupMenu menu, Object item);

    /**
     * Called if no option is selected.
     */
    public void onCancel();

}
