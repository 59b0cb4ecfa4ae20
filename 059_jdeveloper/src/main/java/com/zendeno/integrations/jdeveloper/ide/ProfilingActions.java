package com.zendeno.integrations.jdeveloper.ide;

import com.zendeno.integrations.jdeveloper.ZendeNoAddin;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeConstants;
import oracle.ide.IdeEvent;
import oracle.ide.IdeListener;
import oracle.ide.compiler.BuildSystemListener;
import oracle.ide.compiler.Compiler;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuConstants;
import oracle.ide.controller.Menubar;
import oracle.ide.controls.ToolButton;
import oracle.ide.controls.Toolbar;
import oracle.ide.editor.EditorManager;
import oracle.ide.keyboard.XMLKeyStrokeContext;
import oracle.ide.model.Node;
import oracle.ide.model.Observer;
import oracle.ide.model.Project;
import oracle.ide.model.UpdateMessage;
import oracle.ide.navigator.NavigatorManager;
import oracle.ide.runner.RunProcess;
import oracle.ide.runner.RunnableItem;
import oracle.ide.runner.Runner;
import oracle.ide.view.ActiveViewEvent;
import oracle.ide.view.ActiveViewListener;
import oracle.ide.view.View;
import oracle.ide.view.ViewSelectionEvent;
import oracle.ide.view.ViewSelectionListener;
import oracle.jdeveloper.JDeveloperMenuConstants;
import oracle.jdeveloper.compiler.UnifiedBuildSystem;
import oracle.jdeveloper.runner.JStarterFactory;
import oracle.jdeveloper.uieditor.UIEditor;

/**
 * This is the controller for the profiling actions. It installs menu items and toolbar buttons and activates them.
 */

public class ProfilingActions
        implements Controller, ContextMenuListener, MenuListener, IdeListener, Observer, ActiveViewListener,
                   ViewSelectionListener, BuildSystemListener {

    /**
     * Command ids are created once by name and compared in handleEvent and update to route
     * actions.
     */
    private static final int profileProjectCmdId = Ide.findOrCreateCmdID("ZendeNo.PROFILE_PROJECT");
    private static final int profileFileCmdId = Ide.findOrCreateCmdID("ZendeNo.PROFILE_FILE");
    private static final int contextMenuCmdId = Ide.findOrCreateCmdID("ZendeNo.PROFILE_CONTEXT_MENU");

    private static final String profileProjectLabel = "Profile Project with ZendeNo";
    private static final String profileFileLabel = "Profile File with ZendeNo";
    private static final String profileLabel = "Profile with ZendeNo";

    // Menu weight that places the profile actions right after the run file action
    private static final float runMenuWeight = MenuConstants.increment(JDeveloperMenuConstants.WEIGHT_RUN_RUN_FILE);

    private ZendeNoAddin addin;
    private IdeAction profileProjectAction;
    private IdeAction profileFileAction;
    private IdeAction contextMenuAction;

    private View activeView;

    public ProfilingActions(ZendeNoAddin addin) {
        this.addin = addin;
    }

    /**
     * Creates IDE actions for profiling actions, registers them in a keystroke context, and hooks them into listeners to
     * get updates and be updated.
     */
    public void registerActions() {
        // Get the run menu name to use as category
        String menuName = Runner.getRunner().getRunMenu().getText();

        profileProjectAction =
                IdeAction.get(profileProjectCmdId, null, profileProjectLabel, menuName, null,
                        ZendeNoAddin.ICON_PROFILE, null, false);
        profileProjectAction.putValue("NoCtxName", "Profile Project with ZendeNo");
        profileProjectAction.addController(this);
        profileFileAction =
                IdeAction.get(profileFileCmdId, null, profileFileLabel, menuName, null, null, null, false);
        profileFileAction.putValue("NoCtxName", "Profile File with ZendeNo");
        profileFileAction.addController(this);

        contextMenuAction = IdeAction.get(contextMenuCmdId, profileLabel, (Integer)null);
        contextMenuAction.addController(this);

        // Makes both menu actions available for keyboard shortcut assignment under the "zendeno"
        // context.
        Ide.getKeyStrokeContextRegistry().addContext(new XMLKeyStrokeContext("zendeno") {
            public Set getAllActions(boolean fromPopup) {
                HashSet actions = new HashSet();
                actions.add(profileFileAction);
                actions.add(profileProjectAction);
                return actions;
            }
        });

        Runner.getRunner().getRunMenu().addMenuListener(this);

        Ide.addIdeListener(this);
    }

    /**
     * Does nothing. See Java docs in MenuListener.
     */
    public void menuCanceled(MenuEvent ev) {
    }

    /**
     * Does nothing. See Java docs in MenuListener.
     */
    public void menuDeselected(MenuEvent ev) {
    }

    /**
     * Inserts profile menu items when the run menu is selected. They stay in the menubar afterwards.
     */
    public void menuSelected(MenuEvent ev) {
        JMenu runMenu = Runner.getRunner().getRunMenu();
        if (ev.getSource() == runMenu) {
            // The listener removes itself first so the items are inserted only once, on the first
            // time the run menu opens.
            runMenu.removeMenuListener(this);
            Menubar menubar = Ide.getMenubar();
            menubar.add(menubar.createMenuItem(profileProjectAction, runMenuWeight), runMenu, runMenuWeight);
            menubar.add(menubar.createMenuItem(profileFileAction, runMenuWeight), runMenu, runMenuWeight);
        }
    }

    /**
     * Does nothing. Listeners and the toolbar button are added in mainWindowOpened.
     */
    public void addinsLoaded(IdeEvent ide) {
    }

    /**
     * Hooks up the listeners, including the build system, and adds the toolbar button once the main window is open.
     */
    public void mainWindowOpened(IdeEvent ev) {
        // Runs once. Removing the IDE listener avoids doing this setup a second time.
        Ide.removeIdeListener(this);
        // A null event still registers the selection listener on the current view.
        activeViewChanged(null);
        refreshActions();
        Ide.getSystem().attach(this);
        Ide.getMainWindow().addActiveViewListener(this);
        Compiler.getCompiler().addBuildSystemListener(this);
        NavigatorManager.getWorkspaceNavigatorManager().addContextMenuListener(this, null);
        EditorManager.getEditorManager().getContextMenu().addContextMenuListener(this);
        Toolbar toolbar = Ide.getToolbar();
        // add ide action to toolbar
        if (Ide.getVersion() >= 11.11f) {
            ToolButton pt = new ToolButton(profileProjectAction);
            // On newer IDE versions the button is inserted two places before the end instead of
            // being appended.
            toolbar.add(toolbar.newSeparator(), toolbar, toolbar.getComponentCount() - 2);
            toolbar.add(pt, toolbar, toolbar.getComponentCount() - 2);
        } else {
            toolbar.addSeparator();
            toolbar.add(profileProjectAction);
        }
    }

    /**
     * Does reverse of "mainWindowOpened".
     *
     * @param event the IDE event
     */
    public void mainWindowClosing(IdeEvent event) {
        // Undoes the registrations from mainWindowOpened. The toolbar button and menu items stay
        // in place.
        Ide.getSystem().detach(this);
        Ide.getMainWindow().removeActiveViewListener(this);
        Compiler.getCompiler().removeBuildSystemListener(this);
        NavigatorManager.getWorkspaceNavigatorManager().removeContextMenuListener(this);
        EditorManager.getEditorManager().getContextMenu().removeContextMenuListener(this);
    }

    /**
     * @see oracle.ide.view.ActiveViewListener#activeViewChanged
     */
    public void activeViewChanged(ActiveViewEvent e) {
        // Only the last active view keeps a selection listener; the previous one is released.
        if (activeView != null)
            activeView.removeViewSelectionListener(this);
        activeView = Ide.getMainWindow().getLastActiveView();
        if (activeView != null)
            activeView.addViewSelectionListener(this);
        refreshActions();
    }

    /**
     * @see oracle.ide.view.ViewSelectionListener#viewSelectionChanged
     */
    public void viewSelectionChanged(ViewSelectionEvent event) {
        refreshActions();
    }

    /**
     * Called when a build is about to start to disable profiling actions. The update runs later on the event
     * dispatch thread.
     *
     * @param ctx the Context passed to the build process
     */
    public void buildWillStart(Context ctx) {
        // Deferred because the callback may arrive off the event dispatch thread and the compiler
        // should be busy by then.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refreshActions();
            }
        });
    }

    /**
     * Called when a build finishes to enable profiling actions. A background thread waits for the build system to
     * finish, then the actions are updated on the event dispatch thread.
     *
     * @param errors number of errors found while building
     * @param warnings number of warnings issued while building
     * @param errorsFixed number of errors fixed since the last compile
     */
    public void buildFinished(int errors, int warnings, int errorsFixed) {
        new Thread() {
            public void run() {
                try {
                    // Waits without a time limit until the build system ends, so canProfile no
                    // longer sees a busy compiler. An interrupt only ends the wait early.
                    UnifiedBuildSystem.getInstance().join(0);
                } catch (InterruptedException e) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        refreshActions();
                    }
                });
            }
        }.start();
    }

    /**
     * Receives updates from the IDE and refreshes the profiling actions when the active project changes.
     *
     * @param source the source to pass to update
     * @param ume the update message
     */
    public void update(final Object source, final UpdateMessage ume) {
        Runnable handler = new Runnable() {
            public void run() {
                int msgId = ume.getMessageID();
                if (source == Ide.getSystem() && msgId == IdeConstants.ACTIVE_PROJECT_CHANGED)
                    refreshActions();
            }
        };
        // Runs at once on the event dispatch thread; otherwise it is queued there so actions are
        // only touched on that thread.
        if (SwingUtilities.isEventDispatchThread())
            handler.run();
        else
            SwingUtilities.invokeLater(handler);
    }

    /**
     * Does nothing. See Java docs in Controller.
     */
    public boolean handleDefaultAction(Context context) {
        return false;
    }

    /**
     * Adds the profile item to context menus that qualify for it.
     */
    public void menuWillShow(ContextMenu cm) {
        if (isProfilableMenu(cm))
            addContextMenuItem(cm);
    }

    /**
     * Resets the runnable item when the context menu is hidden.
     *
     * @param cm the context menu
     */
    public void menuWillHide(ContextMenu cm) {
        // Clears the runnable item chosen for the context menu so it is not reused for a later
        // menu.
        RunnableItem.reset();
    }

    /**
     * Handle a profiling command.
     *
     * @param action the action to be executed. It should use a command id for a profiling action.
     * @param context the context passed to the controller.
     * @see Controller#handleEvent
     */
    public boolean handleEvent(IdeAction action, Context context) {
        int id = action.getCommandId();
        if (id == profileProjectCmdId) {
            // The project action always passes null, so the active project is profiled whatever is
            // selected.
            addin.startProfiling(null);
        } else if (id == profileFileCmdId) {
            addin.startProfiling(context);
        } else if (id == contextMenuCmdId) {
            addin.startProfiling(context);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Update handler for profiling actions. Enable or disable them based on whether or not the input is runnable in the
     * context.
     *
     * @param action the action to be tested
     * @param context the context. It can be used to determine whether the action should be enabled. If null, base state
     * on the active view or node.
     * @return if false, the action is not handled here
     * @see Controller#update
     */
    public boolean update(IdeAction action, Context context) {
        int id = action.getCommandId();

        if (id == profileProjectCmdId)
            updateProjectAction(action);
        else if (id == profileFileCmdId)
            updateFileAction(action, context);
        else if (id == contextMenuCmdId)
            updateContextMenuAction(action, context);
        else
            return false;
        return true;
    }

    /**
     * Update the profile project action, enabling it only if profiling is possible and compilation is not in progress.
     *
     * @param action the profile project action
     */
    private void updateProjectAction(IdeAction action) {
        action.setEnabled(canProfile(null));
        // Replace profile project label with profile <name of project> label
        Project activeProject = Ide.getActiveProject();
        String ctxName;
        if (activeProject != null)
            ctxName = "Profile " + activeProject.getShortLabel() + " with ZendeNo";
        else
            ctxName = profileProjectLabel;
        action.putValue(Action.NAME, ctxName);
    }

    /**
     * Update the profile file action, enabling it only if the source is selected and the source node can be run.
     *
     * @param action the profile file action
     * @param context used to get the selected nodes
     */
    private void updateFileAction(IdeAction action, Context context) {
        Node node = RunProcess.getContextNodeForRun(context);
        // The file action is disabled for project nodes.
        if (node instanceof Project) {
            action.setEnabled(false);
            // Reset name of action if last action on project
            action.putValue(Action.NAME, profileFileLabel);
            return;
        }
        action.setEnabled(canProfile(context));
        String ctxName;
        // The file action is named after the node only when that node could be run with the Java
        // starter.
        if (node != null && Runner.getRunner().couldNodeBeRunnable(node, JStarterFactory.class))
            ctxName = "Profile " + node.getShortLabel() + " with ZendeNo";
        else
            ctxName = profileFileLabel;
        action.putValue(Action.NAME, ctxName);
    }

    /**
     * Update the context menu action, enabling it only if the run actions are enabled for the context and profiling is
     * possible.
     *
     * @param action the context menu action
     * @param context used to determine whether or not the popup should be active.
     */
    private void updateContextMenuAction(IdeAction action, Context context) {
        action.setEnabled(Runner.getRunner()
                                   .enableRunDebugActions(context, JStarterFactory.class) &&
                          canProfile(context));
    }

    /**
     * Check whether there is a project runnable at all and the given context.
     *
     * @param context context if any node is active
     * @return true if profiling is possible
     */
    private boolean canProfile(Context context) {
        Compiler compiler = Compiler.getCompiler();
        // No profiling while any compile is running. Build callbacks refresh the actions when this
        // changes.
        if (compiler.isBusy(null))
            return false;

        if (context != null) {
            Node node = RunProcess.getContextNodeForRun(context);
            if (node instanceof Project) {
                // A selected node that is the context's own project is treated like no context.
                if (node == context.getProject())
                    context = null;
            }
        }

        if (context != null)
            return isRunnableContext(context);
        // With no usable context, an active project is enough; otherwise the last active view is
        // checked.
        if (Ide.getActiveProject() != null)
            return true;
        // Throws if the main window has no last active view.
        context = new Context(Ide.getMainWindow().getLastActiveView().getContext());
        return isRunnableContext(context);
    }

    /**
     * Test if the given context can be run.
     */
    private static boolean isRunnableContext(Context context) {
        Node node = RunProcess.getContextNodeForRun(context);
        return Runner.getRunner().couldNodeBeRunnable(node, JStarterFactory.class);
    }

    /**
     * Insert the context menu action into a context menu. The exact point depends on the context menu.
     *
     * @param cm the context menu
     */
    private void addContextMenuItem(ContextMenu cm) {
        // The action is refreshed for this menu's context first, so its enabled state is current
        // before it is shown.
        update(contextMenuAction, cm.getContext());
        if (contextMenuAction.isEnabled()) {
            JMenuItem mi = cm.createMenuItem(contextMenuAction, runMenuWeight);
            mi.setIcon(ZendeNoAddin.ICON_PROFILE);
            cm.add(mi, JDeveloperMenuConstants.SECTION_RUN_CTXT_MENU);
        }
    }

    /**
     * Re-query the context and update the associated profile actions.
     */
    private void refreshActions() {
        Context profileCtx = Ide.getMainWindow().getLastActiveView().getContext();
        update(profileProjectAction, profileCtx);
        update(profileFileAction, profileCtx);
    }

    /**
     * Determines whether a context menu should get a profile menu item. It is always the case if there is an Element.
     * Otherwise, only if there is a Node and the view is not a UIEditor.
     *
     * @param cm the context menu
     * @return if "Profile <name> with ZendeNo" should be added
     */
    private boolean isProfilableMenu(ContextMenu cm) {
        Context cmCtx = cm.getContext();
        View cmView = cmCtx.getView();
        // && binds tighter than ||, so an element always qualifies, and a node qualifies only
        // outside a UIEditor.
        return cmCtx.getElement() != null || cmCtx.getNode() != null && !(cmView instanceof UIEditor);
    }
}
