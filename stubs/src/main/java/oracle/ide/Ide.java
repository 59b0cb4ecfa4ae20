// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ide.controller.Menubar;
import oracle.ide.controls.Toolbar;
import oracle.ide.keyboard.KeyStrokeContextRegistry;
import oracle.ide.model.Project;
import oracle.ide.model.Subject;
import oracle.ide.model.Workspace;

/**
 * The IDE itself: its main window, menu and tool bars, the active workspace and project, and the
 * command ids of its actions.
 */
public final class Ide {
    private static final Map<String, Integer> CMD_IDS = new HashMap<>();
    private static final List<IdeListener> LISTENERS = new ArrayList<>();
    private static final Subject SYSTEM = new Subject();
    private static final KeyStrokeContextRegistry KEY_STROKE_CONTEXTS = new KeyStrokeContextRegistry();
    private static MainWindow mainWindow;
    private static Menubar menubar;
    private static Toolbar toolbar;
    private static Workspace activeWorkspace;
    private static Project activeProject;

    private Ide() {
    }

    public static synchronized int findOrCreateCmdID(String name) {
        return CMD_IDS.computeIfAbsent(name, n -> CMD_IDS.size() + 1);
    }

    public static synchronized MainWindow getMainWindow() {
        if (mainWindow == null) {
            mainWindow = new MainWindow();
        }
        return mainWindow;
    }

    public static synchronized Menubar getMenubar() {
        if (menubar == null) {
            menubar = new Menubar();
        }
        return menubar;
    }

    public static synchronized Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = new Toolbar();
        }
        return toolbar;
    }

    public static Subject getSystem() {
        return SYSTEM;
    }

    public static KeyStrokeContextRegistry getKeyStrokeContextRegistry() {
        return KEY_STROKE_CONTEXTS;
    }

    public static float getVersion() {
        return 11.11f;
    }

    public static Workspace getActiveWorkspace() {
        return activeWorkspace;
    }

    public static void setActiveWorkspace(Workspace workspace) {
        activeWorkspace = workspace;
    }

    public static Project getActiveProject() {
        return activeProject;
    }

    /**
     * Makes the project active and tells the observers of the IDE.
     */
    public static void setActiveProject(Project project) {
        activeProject = project;
        SYSTEM.notifyObservers(SYSTEM, new oracle.ide.model.UpdateMessage(IdeConstants.ACTIVE_PROJECT_CHANGED));
    }

    public static void addIdeListener(IdeListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.add(listener);
        }
    }

    public static void removeIdeListener(IdeListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.remove(listener);
        }
    }

    /**
     * Tells the IDE listeners that the main window is open.
     */
    public static void fireMainWindowOpened() {
        IdeListener[] listeners;
        synchronized (LISTENERS) {
            listeners = LISTENERS.toArray(new IdeListener[0]);
        }
        for (IdeListener listener : listeners) {
            listener.mainWindowOpened(new IdeEvent(getMainWindow()));
        }
    }
}
