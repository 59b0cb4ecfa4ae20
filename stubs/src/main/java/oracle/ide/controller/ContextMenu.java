// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.controller;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.ide.Context;

/**
 * A context menu that its listeners fill for the context it is shown in.
 */
public class ContextMenu {
    private final List<ContextMenuListener> listeners = new ArrayList<>();
    private final JPopupMenu popup = new JPopupMenu();
    private Context context;

    public Context getContext() {
        return context;
    }

    public JPopupMenu getPopupMenu() {
        return popup;
    }

    public JMenuItem createMenuItem(IdeAction action, float weight) {
        return new JMenuItem(action);
    }

    public void add(JMenuItem item, float section) {
        popup.add(item);
    }

    public void addContextMenuListener(ContextMenuListener listener) {
        listeners.add(listener);
    }

    public void removeContextMenuListener(ContextMenuListener listener) {
        listeners.remove(listener);
    }

    /**
     * Lets the listeners fill the menu for the context.
     */
    public void show(Context context) {
        this.context = context;
        popup.removeAll();
        for (ContextMenuListener listener : new ArrayList<>(listeners)) {
            listener.menuWillShow(this);
        }
    }

    public void hide() {
        for (ContextMenuListener listener : new ArrayList<>(listeners)) {
            listener.menuWillHide(this);
        }
    }
}
