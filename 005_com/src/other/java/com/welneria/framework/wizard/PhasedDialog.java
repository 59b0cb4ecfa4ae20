/*
 * Drives a multi-phase wizard. Subclasses declare phases in definePhases, a PhaseNavigator sidebar
 * lists them, and a CardLayout shows the Phase panel for the current one. Navigation goes through
 * runWithPendingActions, which either runs the step at once or, when actions are queued, disables
 * navigation and shows a LogPanel overlay. The queue is then checked on a SwingWorker before the
 * step runs. Each change is reported to a PhaseListener. The panel can live in a DialogFrame or a
 * modal DialogWindow, or, once started, be embedded, where setVisible(true) blocks until it is
 * finished.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.LayeredPanel;
import com.welneria.framework.gui.PropagationHelper;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public abstract class PhasedDialog extends JPanel {
    public static final String COMPLETED_EVENT = "dialogCompleted";
    public static final String DEFINE_REST_EVENT = "defineRest";

    private static final int DEFAULT_WIDTH = 700;
    private static final int DEFAULT_HEIGHT = 500;
    private static final int SIDEBAR_WIDTH = 200;
    private static final int GAP = 10;
    private static final int ZERO_OFFSET = 0;

    private PhaseListener listener;
    private String title;

    private DialogWindow window;
    private DialogFrame frame;
    private CardLayout cardLayout;
    private JPanel cardPanel;
    /**
     * Holds the top-level phase ids in registration order. firstPhase reads index 0, and
     * addChildPhase takes the last entry as its default parent; child phases never enter this
     * list.
     */
    private List<String> phaseNames = new LinkedList<>();
    private String currentPhase;
    private boolean finished = false;
    private boolean restAllowed = false;
    private JComponent sidebar;
    private HashSet<Phase> addedPanels = new HashSet<>();

    private PhaseNavigator navigator;
    /**
     * This map is filled only by registerPanel. advance and canNavigateTo look here for canLeave
     * checks, so a phase without an entry is never blocked.
     */
    private Map<String, Phase> phasesByName = new HashMap<>();
    private Phase activePhase;
    private Phase lastPhase;
    // Set by markCompleted() while the completion event is handled; keeps complete()
    // from closing the dialog.
    private boolean completionFlag;
    private boolean dismissed;
    /**
     * Once started, phase changes reach the listener later on the event queue, each shown phase
     * goes through handleConsole, and the embedded setVisible blocks.
     */
    private boolean started = false;
    private LogPanel overlay;
    /**
     * runWithPendingActions checks this queue before each navigation step. ActionWorker removes
     * entries as it tests them, and done clears the rest.
     */
    private LinkedList<PendingAction> pendingActions = new LinkedList<>();
    /**
     * The overlay's placement: the last phase's status bounds, kept from an earlier navigation
     * when no phase has been shown or hasBusyOverlay is false.
     */
    private Rectangle overlayBounds = new Rectangle();
    /**
     * Declared volatile so a read on any thread sees the latest write. It is true from the start
     * of a queued navigation until ActionWorker.done finishes.
     */
    private volatile boolean busy;

    public PhasedDialog(PhaseListener phaseListener, String t) {
        // With a null listener the dialog itself is used, so it must implement PhaseListener or
        // the cast throws ClassCastException.
        this.listener = Objects.requireNonNullElseGet(phaseListener, () -> (PhaseListener) this);
        this.title = t;
        this.navigator = new PhaseNavigator(this);
        cardPanel = new JPanel(cardLayout = new CardLayout());
        // build runs inside this constructor, so subclass overrides of its steps run before the
        // subclass's field initializers and constructor body.
        if (usesAutoBuild()) {
            build();
        }
    }
    protected boolean usesAutoBuild() {
        return true;
    }
    protected void build() {
        // Order matters: the overlay exists first, and the sidebar built last reads the phases and
        // restAllowed that definePhases set.
        createStatusBar();
        definePhases();
        layoutPanels();
    }
    public void showInFrameWithIcons(BaseFrame parentFrame, List<Image> icons) {
        // Only one host is kept; nulling the window makes setVisible and setTitle act on the new
        // frame.
        window = null;
        frame = new DialogFrame(this, parentFrame);
        if (icons != null) {
            SwingLafUtils.setIconImages(icons, frame);
        }
        setVisible(true);
    }

    public void showInFrame(BaseFrame parentFrame) {
        showInFrameWithIcons(parentFrame, null);
    }

    public void addPendingAction(PendingAction action) {
        this.pendingActions.add(action);
    }

    public boolean hasPendingActions() {
        return this.pendingActions.size() > 0;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public void start() {
        this.started = true;
        setVisible(true);
    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Returns the status bar panel.
     */
    public LogPanel getOverlay() {
        return this.overlay;
    }

    public Phase getLastPhase() {
        return this.lastPhase;
    }

    public PhaseListener getListener() {
        return this.listener;
    }

    // Convenience method for showing this panel in a window as a modal dialog.
    public void showInWindow(Window parent) {
        frame = null;
        window = new DialogWindow(this, parent);
        setVisible(true);
    }


    public Window getWindowAncestor() {
        return (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
    }

    public boolean isFinished() {
        return finished;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;

    }

    public void setTitle(String nt) {
        title = nt;
        if (window != null) {
            window.setTitle(nt);
        }
        if (frame != null) {
            frame.setTitle(nt);
        }
    }

    public String getHelpId() {
        return null;
    }

    public void setPhaseEnabled(String phase, boolean enabled) {
        navigator.setPhaseEnabled(phase, enabled);
    }

    public boolean isPhaseEnabled(String phase) {
        return navigator.isPhaseEnabled(phase);
    }

    public boolean finishActivePhase() {
        if (activePhase == null) {
            return true;
        }

        // The active phase is cleared even when finish returns false, so a second call returns
        // true.
        boolean ok = activePhase.finish();
        activePhase = null;
        return ok;
    }

    public void goToPhase(String id) {
        runWithPendingActions(() -> {
            currentPhase = id;

            if (id != null) {
                navigator.selectPhase(id);
                if (started) {
                    // Once started, the listener runs later on the event queue; before that it
                    // runs synchronously.
                    SwingUtilities.invokeLater(() -> listener.onPhaseChanged(id));
                } else {
                    listener.onPhaseChanged(id);
                }
            }
        });
    }

    public void runWithPendingActions(final Runnable runnable) {
        Phase last = getLastPhase();
        // The overlay bounds come from the phase shown most recently, not from the one being
        // navigated to.
        if (last != null && hasBusyOverlay()) {
            overlayBounds = last.getStatusBounds();
        }

        if (pendingActions.size() == 0) {
            runnable.run();
        } else {
            PropagationHelper overlay = null;
            if (last != null) {
                overlay = new PropagationHelper(last);
                overlay.begin();
            }
            // Navigation stays disabled and busy stays true until ActionWorker.done, which decides
            // whether runnable runs at all.
            getNavigator().setNavigationEnabled(false);
            showOverlay();
            busy = true;
            new ActionWorker(runnable, overlay).execute();
        }
    }

    public void reloadPhase() {
        if (currentPhase != null) {
            goToPhase(currentPhase);
        }
    }

    public boolean advance() {
        final String next;
        if (currentPhase == null) {
            next = firstPhase();
        } else {
            next = navigator.getNextPhase(currentPhase);
            String currentParent = navigator.getParentPhase(currentPhase);
            String nextParent = (next == null ? null : navigator.getParentPhase(next));
            // A parent is checked only when leaving its group. For example, going from b1 (child
            // of b) to c, whose parent is not b, requires b's panel to pass canLeave; otherwise
            // advance returns false without moving.
            if (currentParent != null && !currentParent.equals(currentPhase) && !currentParent.equals(nextParent)) {
                Phase parent = phasesByName.get(currentParent);
                if (parent != null && !parent.canLeave()) {
                    return false;
                }
            }
        }

        if (next != null) {
            goToPhase(next);
            return true;
        }

        // Past the last phase, restAllowed hands the listener DEFINE_REST_EVENT and counts as
        // success; without it advance returns false.
        if (restAllowed) {
            listener.onPhaseChanged(DEFINE_REST_EVENT);
            return true;
        }

        return false;
    }

    protected String firstPhase() {
        return phaseNames.get(0);
    }

    protected List<String> getPhaseNames() {
        return phaseNames;
    }

    public boolean goBack() {
        String prev = navigator.getPreviousPhase(currentPhase);
        if (prev != null) {
            goToPhase(prev);
            return true;
        }
        return false;
    }

    public void complete() {
        runWithPendingActions(() -> {
            // The flag is reset before each notification, so a markCompleted from an earlier
            // completion has no effect.
            completionFlag = false;
            listener.onPhaseChanged(PhasedDialog.COMPLETED_EVENT);
            if (completionFlag) {
                // A subclass marked completion and handles things from here.
            } else {
                finished = true;
                setVisible(false);
            }
        });
    }

    public List<PhaseStep> getStepsFor(String parent) {
        return navigator.getSteps(parent);
    }

    public void showPhase(Phase panel) {
        // The card is looked up by panel.getName(), the same key addPanel used, so the name must
        // not change after the panel is added.
        cardLayout.show(cardPanel, panel.getName());
        activePhase = panel;
        lastPhase = panel;
        if (started) {
            try {
                // When started, each shown phase gets the ConsoleImpl instance. A false result or
                // a UserCanceledException cancels the dialog.
                if (! panel.handleConsole(ConsoleImpl.getInstance())) {
                    cancel();
                } else {
                    // On success the next advance is queued, so started phases follow one another
                    // until one fails or advance finds nothing further.
                    SwingUtilities.invokeLater(this::advance);
                }
            } catch (UserCanceledException e) {
                cancel();
            }
        }
    }

    public void clearActivePhase() {
        activePhase = null;
    }

    @Override
    public void setVisible(boolean visible) {
        // Showing restarts from the first phase: help is registered only before start,
        // currentPhase and finished are reset, and advance selects the first phase.
        if (visible) {
            if (!started) {
                registerHelp();
            }
            currentPhase = null;
            finished = false;
            advance();
        }
        String windowName = getWindowName();
        if (window != null) {
            if (windowName != null) {
                window.setName(getWindowName());
            }
            window.setVisible(visible);
            if (!visible) {
                onHidden();
            }
        } else if (frame != null) {
            if (windowName != null) {
                frame.setName(getWindowName());
            }
            frame.setVisible(visible);
            if (!visible) {
                // Hiding the frame wakes threads waiting on this dialog's monitor, as the embedded
                // branch does.
                synchronized(this) {
                    notifyAll();
                }
                onHidden();
            }
        } else {
            // Wizard embedded as a panel, not in a window.
            if (! started) {
                // Without a window or a frame, the dialog must have been started.
                throw new IllegalStateException();
            }
            if (visible) {
                // Wait until the wizard completes.
                while (!finished) {
                    try {
                        synchronized(this) {
                            wait();
                        }
                    } catch (InterruptedException ie) {
                    }
                }
            } else {
                synchronized(this) {
                    notifyAll();
                }
            }
        }
    }

    protected String getWindowName() {
        return null;
    }


    protected void onHidden() {
        // Subclasses can override.
    }

    protected DialogWindow getWindow() {
        return window;
    }

    protected DialogFrame getFrame() {
        return frame;
    }

    public void cancel() {
        // finished is set before hiding, so a thread waiting in the embedded setVisible leaves its
        // loop.
        finished = true;
        setVisible(false);
    }

    public boolean isRestAllowedFlag() {
        return restAllowed;
    }

    public boolean canNavigateTo(String destination) {
        // Before any phase is current, every destination is allowed.
        if (currentPhase == null) {
            return true;
        }
        String current = navigator.getParentPhase(currentPhase);
        // Each registered panel from the current phase's parent up to destination must pass
        // canLeave; phases with no entry in phasesByName are skipped.
        for(String phase : navigator.getPhasesBetween(current, destination)) {
            Phase panel = phasesByName.get(phase);
            if (panel != null && !panel.canLeave()) {
                return false;
            }
        }
        return true;
    }

    protected void createStatusBar() {
        overlay = new LogPanel();
    }

    protected abstract void definePhases();

    protected JComponent createFooter() {
        return null;
    }

    protected boolean showsSidebar() {
        return true;
    }

    protected void registerHelp() {
        Dialogs.getInstance().getHelpManager().enableHelp(getRootPane(), getHelpId());
    }

    protected void markCompleted() {
        completionFlag = true;
    }

    protected String localize(String str) {
        return str;
    }

    protected void addPhase(String phase, String title) {
        registerPhase(phase, title, null);
    }

    protected void addPhaseWithParentPanel(String phase, String title, String parent, Phase panel) {
        registerPhase(phase, title, parent);
        addPanel(panel);
    }

    protected void addPhaseWithPanel(String phase, String title, Phase panel) {
        addPhaseWithParentPanel(phase, title, null, panel);
    }

    protected void registerPhase(String phase, String title, String parent) {
        navigator.addPhase(phase, title, parent);
        // Only top-level phases pass through here, so registration order decides firstPhase.
        phaseNames.add(phase);
    }

    protected void addChildPhase(String parent, String phase, String title) {
        // A null parent means the most recently registered top-level phase; if none exists yet,
        // this throws.
        if (parent == null) {
            if (phaseNames.size() > 0) {
                parent = phaseNames.get(phaseNames.size() - 1);
            } else {
                throw new RuntimeException("no parent phase found for phase " + phase);
            }
        }
        navigator.addChildPhase(parent, phase, title);
    }

    protected void registerPanel(Phase panel, String id) {
        phasesByName.put(id, panel);
    }

    protected void addPanel(Phase panel) {
        cardPanel.add(panel, panel.getName());
        addedPanels.add(panel);
    }

    protected boolean allowsBack() {
        return false;
    }

    protected PhaseNavigator getNavigator() {
        return navigator;
    }

    protected boolean canEnterPhase(String name) {
        return true;
    }

    protected void setRestAllowed(boolean restAllowed) {
        this.restAllowed = restAllowed;
    }

    private int getPlatformPadding() {
        // The extra 50 pixels apply only off Windows and macOS, when a sidebar is shown and
        // usesExtraPadding returns true. Then width 700 becomes 750 and sidebar 200 becomes 250.
        if (Util.isWindows() || Util.isMacOS() || !showsSidebar() || !usesExtraPadding()) {
            return 0;
        }
        return 50;
    }

    public final  int getPreferredWidth() {
        return getBaseWidth() + getPlatformPadding();
    }

    protected int getBaseWidth() {
        return DEFAULT_WIDTH;
    }

    protected int getBaseHeight() {
        return DEFAULT_HEIGHT;
    }

    public final int getSidebarWidth() {
        return getBaseSidebarWidth() + getPlatformPadding();
    }

    protected int getBaseSidebarWidth() {
        return SIDEBAR_WIDTH;
    }

    public void reset() {
        // Phases are redefined before the sidebar is rebuilt, so the new sidebar lists the new
        // set. The current phase is then reselected.
        for(Phase panel : addedPanels) {
            cardPanel.remove(panel);
        }
        addedPanels.clear();
        navigator.clearPhases();
        phaseNames.clear();
        phasesByName.clear();
        definePhases();
        remove(sidebar);
        add(createSidebar(), BorderLayout.WEST);
        if (currentPhase != null) {
            navigator.selectPhase(currentPhase);
        }
        revalidate();
    }

    protected void layoutPanels() {
        setLayout(new BorderLayout(GAP, ZERO_OFFSET));
        if (showsSidebar()) {
            add(createSidebar(), BorderLayout.WEST);
        }
        add(cardPanel, BorderLayout.CENTER);
    }

    private JComponent createSidebar() {
        JLayeredPane pane = new LayeredPanel();

        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setBackground(SwingUtils.getControlBackgroundColor());
        leftPanel.setOpaque(true);

        int sidebarWidth = getSidebarWidth();
        JComponent footer = createFooter();
        if (footer != null) {
            leftPanel.add(footer, BorderLayout.SOUTH);
        } else if (Util.isMacOS()) {
            // Without a footer, macOS gets 20 extra sidebar pixels; with one, the footer takes the
            // bottom of the background panel.
            sidebarWidth += 20;
        }
        // Only the width is a preference; the height of 0 leaves it to the BorderLayout west slot
        // to stretch.
        pane.setPreferredSize(new Dimension(sidebarWidth, 0));
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setOpaque(false);
        rightPanel.add(navigator, BorderLayout.CENTER);
        navigator.updateEntries();
        // restAllowed must already be set, in definePhases when the dialog is built automatically.
        // It appends a placeholder entry with no id and keeps navigation off.
        if (restAllowed) {
            navigator.addPhase(null, "... ", null);
            navigator.updateEntries();
            navigator.setNavigationEnabled(false);
        } else {
            navigator.setNavigationEnabled(allowsBack());
        }

        pane.add(leftPanel, JLayeredPane.DEFAULT_LAYER);
        pane.add(rightPanel, JLayeredPane.PALETTE_LAYER);

        sidebar = pane;

        return pane;
    }

    protected boolean hasBusyOverlay() {
        return true;
    }

    protected boolean usesExtraPadding() {
        return false;
    }


    private void showOverlay() {
        // The overlay sits just above the last phase's status area, reset to 0 percent with blank
        // status text.
        overlay.positionAbove(overlayBounds);
        overlay.setProgress(0);
        overlay.append(" ");
        findLayeredPane().add(overlay, JLayeredPane.PALETTE_LAYER);
    }

    private JLayeredPane findLayeredPane() {
        // The dialog must be inside a JRootPane; otherwise getAncestorOfClass returns null and
        // this throws NullPointerException.
        return ((JRootPane)SwingUtilities.getAncestorOfClass(JRootPane.class, this)).getLayeredPane();
    }

    private void hideOverlay() {
        JLayeredPane pane = findLayeredPane();
        pane.remove(overlay);
        pane.paintImmediately(overlay.getBounds());
        overlay.setSpinning(false);
    }

    /**
     * The queue check runs in doInBackground on a SwingWorker thread. done then runs on the event
     * thread and executes either the blocking action or the deferred navigation step.
     */
    private class ActionWorker extends SwingWorker {
        private final Runnable action;
        private final PropagationHelper overlayHandle;

        public ActionWorker(Runnable action, PropagationHelper overlay) {
            this.action = action;
            this.overlayHandle = overlay;
        }

        protected PendingAction runNextAction() throws Exception {
            // Actions are removed in queue order as they are tested, and the first whose canRun is
            // false is returned. For example, with queue [A passes, B fails, C], A and B are
            // removed, B is returned, and C is dropped by done's clear.
            for(Iterator<PendingAction> it = pendingActions.iterator(); it.hasNext();) {
                final PendingAction pending = it.next();
                it.remove();
                if (! pending.canRun(PhasedDialog.this)) {
                    return pending;
                }
            }

            return null;
        }

        @Override
        protected void done() {
            pendingActions.clear();
            overlay.setSpinning(false);
            try {
                PendingAction action = (PendingAction)get();
                if (action != null) {
                    boolean closesFirst = action.closesFirst();
                    // closesFirst decides whether the overlay goes before or after the action
                    // executes. The deferred navigation step does not run in this branch.
                    if (closesFirst) {
                        hideOverlay();
                    }
                    action.execute(PhasedDialog.this);
                    if (!closesFirst) {
                        hideOverlay();
                    }
                } else {
                    // Every queued action passed, so the overlay goes and the deferred navigation
                    // step runs.
                    hideOverlay();
                    this.action.run();
                }
            } catch (InterruptedException ie) {
                showError(ie);
                hideOverlay();
            } catch (ExecutionException ee) {
                showError(ee.getCause());
                hideOverlay();
            }
            // No handle exists when no phase had been shown yet.
            if (overlayHandle != null) {
                overlayHandle.end();
            }
            // Navigation is re-enabled and busy cleared whether the step ran, an action blocked
            // it, or the check threw.
            getNavigator().setNavigationEnabled(true);
            busy = false;
        }

        @Override
        protected Object doInBackground() throws Exception {
            return runNextAction();
        }
    }

    protected void showError(Throwable t) {
        ErrorDialog.showError(t);
    }

    public void disposeWindows() {
        // With both hosts null, a later setVisible takes the embedded path, which throws unless
        // the dialog was started.
        if (window != null) {
            window.dispose();
            window = null;
        }
        if (frame != null) {
            frame.dispose();
            frame = null;
        }
    }
}
