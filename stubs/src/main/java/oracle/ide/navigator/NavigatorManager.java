// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.navigator;

import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;

/**
 * The workspace navigator and its context menu.
 */
public class NavigatorManager {
    private static final NavigatorManager WORKSPACE = new NavigatorManager();

    private final ContextMenu contextMenu = new ContextMenu();

    public static NavigatorManager getWorkspaceNavigatorManager() {
        return WORKSPACE;
    }

    public ContextMenu getContextMenu() {
        return contextMenu;
    }

    public void addContextMenuListener(ContextMenuListener listener, Object filter) {
        contextMenu.addContextMenuListener(listener);
    }

    public void removeContextMenuListener(ContextMenuListener listener) {
        contextMenu.removeContextMenuListener(listener);
    }
}
