/*
 * Abstract wizard: phases registered by buildPhases appear in a WizardTree sidebar and their
 * panels sit in a CardLayout. Each phase change is reported to a PhaseHandler, which is the panel
 * itself when none is given. Navigation goes through runAfterActions, which first runs queued
 * WizardSteps on an ActionWorker behind a busy overlay and only then performs the move. The wizard
 * is shown in a WizardDialog, in a WizardFrame, or after start3 in console mode with no window,
 * where setVisible(true) blocks until finished. initialize must run before showing.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.FillLayeredPane;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.ConsoleImpl;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/** A panel that runs a wizard task */
public abstract class WizardPanel2 extends JPanel {
    /**
     * Sent to the handler by FinishTask when the wizard is being finished.
     */
    public static final String DIALOG_COMPLETED = "dialogCompleted";
    /**
     * Sent to the handler by advance when no phase follows and rest is defined.
     */
    public static final String DEFINE_REST = "defineRest";

    /**
     * Default window size that WizardDialog and WizardFrame read through getWizardWidth and
     * getWizardHeight.
     */
    private static final int WIDTH = 700;
    private static final int HEIGHT = 500;
    private static final int SIDEBAR_WIDTH = 200;
    /**
     * Horizontal gap between the sidebar and the card panel.
     */
    private static final int GAP = 10;
    private static final int ZERO = 0;

    PhaseHandler handler;
    private String title;

    private WizardDialog dialog;
    private WizardFrame frame;
    private CardLayout cardLayout;
    private JPanel cardPanel;
    /**
     * Top-level phase keys in registration order. The first is where advance starts, and the last
     * is the default parent in addChildPhase; child phases are never added.
     */
    private List phaseNames = new LinkedList();
    /**
     * Null before the first advance; setVisible(true) resets it to null.
     */
    String currentPhase;
    /**
     * Set by cancel and FinishTask; the console wait in setVisible ends once it is true.
     */
    boolean finished = false;
    private boolean restDefined = false;
    /**
     * Kept so reset can take the old sidebar out before adding a new one.
     */
    private JComponent sidebar;

    /**
     * Every panel added as a card, so that reset can remove them all.
     */
    private HashSet panels = new HashSet();
    WizardTree tree;
    /**
     * Filled only by mapPanel; only mapped panels are validated by advance, advanceTo and
     * canLeavePhase.
     */
    private Map phasePanels = new HashMap();
    /**
     * activePanel is cleared by canLeaveActivePanel and clearActivePanel. lastPanel stays, and
     * runAfterActions uses its inputs and bounds.
     */
    private WizardPanel3 activePanel;
    private WizardPanel3 lastPanel;
    /**
     * Cleared by FinishTask before DIALOG_COMPLETED goes out; markStepCompleted sets it to keep
     * the wizard open.
     */
    boolean stepCompleted;

    private boolean interactive;

    /**
     * Console mode, set by start3: panels run on the console, handler calls for phases are queued,
     * and setVisible waits instead of showing a window.
     */
    boolean started = false;
    WizardPanel busyOverlay;

    /**
     * Steps queued by addAction and removed one by one by ActionWorker.compute.
     */
    LinkedList pendingActions = new LinkedList();

    /**
     * Area the busy overlay covers; it keeps the last captured bounds and is an empty rectangle
     * until then.
     */
    private Rectangle busyBounds = new Rectangle();
    /**
     * True from the start of an ActionWorker until its onStart has restored the controls; read by
     * isRunning.
     */
    volatile boolean running;

    /**
     * With a null phaseHandler, the panel must itself implement PhaseHandler, or the cast throws
     * ClassCastException. The tree and card panel exist before initialize because buildPhases
     * fills them.
     */
    public WizardPanel2(PhaseHandler phaseHandler, String title) {
        if (phaseHandler != null) {
            this.handler = phaseHandler;
        } else {
            handler = (PhaseHandler) this;
        }
        this.title = title;
        tree = new WizardTree(this);
        cardPanel = new JPanel(cardLayout = new CardLayout());
        // When autoStart returns false, a subclass must call initialize itself before the wizard
        // is shown.
        if (autoStart()) {
            initialize();
        }
    }

    protected boolean autoStart() {
        return true;
    }

    /**
     * The phases are built before layout because the sidebar is made from the tree that
     * buildPhases fills.
     */
    protected void initialize() {
        createBusyOverlay();
        buildPhases();
        layoutComponents();
    }

    /**
     * Clearing dialog makes setVisible and setTitle act on the new frame.
     */
    public void showFrame(AppFrame frame, List iconImages) {
        dialog = null;
        this.frame = new WizardFrame(this, frame);
        if (iconImages != null) {
            SwingUtils.setIconImagesCompat(iconImages, this.frame);
        }
        setVisible(true);
    }

    public void showFrameDefault(AppFrame frame) {
        showFrame(frame, null);
    }

    public void addAction(WizardStep action) {
        pendingActions.add(action);
    }

    public boolean hasPendingActions() {
        return pendingActions.size() > ZERO;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * started is set before setVisible, so onShow is skipped. If no dialog or frame was created,
     * setVisible then blocks until the wizard is finished.
     */
    public void start3() {
        started = true;
        setVisible(true);
    }

    public boolean isStarted() {
        return started;
    }

    public WizardPanel getBusyOverlay() {
        return busyOverlay;
    }

    public WizardPanel3 getLastPanel() {
        return lastPanel;
    }

    public void showDialog(AppFrame frame) {
        this.frame = null;
        this.dialog = new WizardDialog(this, frame);
        setVisible(true);
    }

    public void showDialogFor(AppDialog dialog) {
        this.frame = null;
        this.dialog = new WizardDialog(this, dialog);
        setVisible(true);
    }

    public PhaseHandler getHost() {
        return handler;
    }

    /**
     * Returns null while the panel sits in no window.
     */
    public Window getWindow() {
        return (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
    }

    public boolean isFinished() {
        return finished;
    }

    public String getTitle() {
        return title;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    public void setTitle(String value) {
        title = value;
        if (dialog != null) {
            dialog.setTitle(value);
        }
        if (frame != null) {
            frame.setTitle(value);
        }
    }

    public void setStepEnabled(String phase, boolean value) {
        tree.setPhaseEnabled(phase, value);
    }

    /**
     * Answers from the tree's isPhaseDone for the phase.
     */
    public boolean isStepEnabled(String phase) {
        return tree.isPhaseDone(phase);
    }

    /**
     * Asks the active panel's prepareFinish once. activePanel is cleared either way, so a second
     * call returns true until another panel is activated.
     */
    public boolean canLeaveActivePanel() {
        if (activePanel == null) {
            return true;
        }
        boolean result = activePanel.prepareFinish();
        activePanel = null;
        return result;
    }

    /**
     * The move happens only after the pending steps pass, possibly later when ActionWorker
     * completes.
     */
    public void goToPhase(String phase) {
        runAfterActions(new PhaseChangeTask(this, phase));
    }

    /**
     * Runs the pending steps and then the runnable. The runnable is skipped
     * if a step stops the sequence or throws.
     */
    public void runAfterActions(Runnable runnable) {
        WizardPanel3 currentPanel = getLastPanel();
        // On the console (started) the panels sit in no window, so there are no bounds to take.
        if (currentPanel != null && usesBusyBounds() && !started) {
            busyBounds = currentPanel.getContentBounds();
        }
        // With nothing queued, the runnable runs at once, before this method returns, and no
        // overlay is shown.
        if (pendingActions.size() == 0) {
            runnable.run();
        } else {
            // Inputs that the last panel disables are collected here so that ActionWorker can
            // re-enable exactly those.
            LinkedList disabled = null;
            if (currentPanel != null) {
                disabled = new LinkedList();
                currentPanel.disableInputs(disabled);
            }
            // The navigator, the overlay and running are all undone by ActionWorker.onStart
            // whatever the result.
            getNavigator().setActive(false);
            showBusyOverlay();
            running = true;
            new ActionWorker(this, runnable, disabled).start();
        }
    }

    /**
     * Goes through goToPhase again, so pending steps run and the handler is told the same phase
     * once more.
     */
    public void reenterCurrentPhase() {
        if (currentPhase != null) {
            goToPhase(currentPhase);
        }
    }

    /**
     * Moves to the next phase, or to the first when none is current. Leaving a group of sub-phases
     * validates the group's top-level panel: from 'a.2' under 'a' to 'b', the panel mapped to 'a'
     * must pass, but from 'a' itself no check is made. Past the last phase, it asks the handler
     * for DEFINE_REST when rest is defined, and otherwise returns false.
     */
    public boolean advance() {
        String nextPhase;
        if (currentPhase == null) {
            nextPhase = getFirstPhase();
        } else {
            nextPhase = tree.getNextPhase(currentPhase);
            String currentTop = tree.getTopLevelPhase(currentPhase);
            String nextTop = nextPhase == null ? null : tree.getTopLevelPhase(nextPhase);
            if (currentTop != null && !currentTop.equals(currentPhase) && !currentTop.equals(nextTop)) {
                WizardPanel3 panel = (WizardPanel3) phasePanels.get(currentTop);
                if (panel != null && !panel.validateStep()) {
                    return false;
                }
            }
        }
        if (nextPhase != null) {
            // Returns true once the move is requested; with pending steps the phase may change
            // later or not at all.
            goToPhase(nextPhase);
            return true;
        }
        if (restDefined) {
            handler.onPhaseRequested(DEFINE_REST);
            return true;
        }
        return false;
    }

    /**
     * Advances phase by phase, as the Next button does, until the given phase is the current one;
     * DIALOG_COMPLETED is reached behind the last phase, where Next finishes the wizard. Returns
     * false when the wizard stops before it: a step is not valid, no phase follows, or the phase
     * did not change (a pending step moves it later).
     */
    public boolean advanceTo(String phase) {
        // With phases a, b, c and a current, advanceTo("c") validates a, advances to b, validates
        // b, advances to c and returns true. phase must not be null.
        while (!phase.equals(currentPhase)) {
            String before = currentPhase;
            WizardPanel3 panel = before == null ? null : (WizardPanel3) phasePanels.get(before);
            if (panel != null && !panel.validateStep()) {
                return false;
            }
            if (!advance()) {
                // From the last phase with no rest defined, advance fails and DIALOG_COMPLETED
                // counts as reached; any other target has been missed.
                return DIALOG_COMPLETED.equals(phase) && before != null && tree.getNextPhase(before) == null;
            }
            // before is null only on the first move from no phase, which is not checked for
            // progress.
            if (before != null && before.equals(currentPhase)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws IndexOutOfBoundsException when no phase has been registered.
     */
    protected String getFirstPhase() {
        return (String) phaseNames.get(ZERO);
    }

    public boolean goBack() {
        String previous = tree.getPreviousPhase(currentPhase);
        if (previous != null) {
            goToPhase(previous);
            return true;
        }
        return false;
    }

    /**
     * FinishTask runs only after the pending steps pass.
     */
    public void finish() {
        runAfterActions(new FinishTask(this));
    }

    public List getPhaseSteps(String phase) {
        return tree.getVisibleChildren(phase);
    }

    /**
     * Shows the card registered under the panel's name, so the name must match the one used in
     * addPanel. In console mode the panel runs on the console. Completion queues an AdvanceTask so
     * the wizard moves on by itself, while a false result or UserCanceledException cancels it.
     */
    public void activatePanel(WizardPanel3 panel) {
        cardLayout.show(cardPanel, panel.getName());
        activePanel = panel;
        lastPanel = panel;
        if (started) {
            try {
                if (!panel.runConsole(ConsoleImpl.getInstance())) {
                    cancel();
                } else {
                    SwingUtilities.invokeLater(new AdvanceTask(this));
                }
            } catch (UserCanceledException e) {
                cancel();
            }
        }
    }

    public void clearActivePanel() {
        activePanel = null;
    }

    /**
     * Showing resets the wizard to no phase and asks to advance to the first phase before any
     * window appears; onShow runs only outside console mode. For the modal dialog,
     * setVisible(true) returns only once it is hidden.
     */
    @Override
    public void setVisible(boolean doShow) {
        if (doShow) {
            if (!started) {
                onShow();
            }
            currentPhase = null;
            finished = false;
            advance();
        }
        if (dialog != null) {
            dialog.setVisible(doShow);
            if (!doShow) {
                onHidden();
            }
        } else if (frame != null) {
            frame.setVisible(doShow);
            if (!doShow) {
                // Wakes any thread waiting in the console branch below.
                synchronized (this) {
                    notifyAll();
                }
                onHidden();
            }
        } else {
            // Without a dialog, a frame or console mode, there is nothing to show the wizard in.
            if (!started) {
                throw new IllegalStateException();
            }
            if (doShow) {
                // An interrupt does not end the wait. Only finished becoming true does, which
                // cancel and FinishTask set before hiding.
                while (!finished) {
                    try {
                        synchronized (this) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
            } else {
                synchronized (this) {
                    notifyAll();
                }
            }
        }
    }

    protected void onHidden() {
    }

    public WizardDialog getDialog() {
        return dialog;
    }

    protected WizardFrame getFrame() {
        return frame;
    }

    /**
     * finished is set before hiding, so a console wait ends on the notify.
     */
    public void cancel() {
        finished = true;
        setVisible(false);
    }

    public boolean isRestDefined() {
        return restDefined;
    }

    /**
     * Validates each mapped panel that tree.getPhasesUntil lists from the current phase's
     * top-level phase to the target; the first invalid one blocks the move. With no current phase,
     * any move is allowed.
     */
    public boolean canLeavePhase(String phase) {
        if (currentPhase == null) {
            return true;
        }
        String source = tree.getTopLevelPhase(currentPhase);
        List later = tree.getPhasesUntil(source, phase);
        for (Iterator it = later.iterator(); it.hasNext();) {
            String otherPhase = (String) it.next();
            WizardPanel3 panel = (WizardPanel3) phasePanels.get(otherPhase);
            if (panel != null && !panel.validateStep()) {
                return false;
            }
        }
        return true;
    }

    protected void createBusyOverlay() {
        busyOverlay = new WizardPanel();
    }

    protected abstract void buildPhases();

    protected JComponent createSidebarFooter() {
        return null;
    }

    protected boolean showSidebar() {
        return true;
    }

    protected void onShow() {
    }

    protected void markStepCompleted() {
        stepCompleted = true;
    }

    protected String resolvePhaseName(String name) {
        return name;
    }

    protected void addPanelPhase(String key, String title, WizardPanel3 panel) {
        addPanelPhaseWithParent(key, title, null, panel);
    }

    /**
     * Registers the phase and adds its card, but does not map the panel to the phase; mapPanel
     * does that for validation.
     */
    protected void addPanelPhaseWithParent(String key, String title, String parentKey, WizardPanel3 panel) {
        registerPhase(key, title, parentKey);
        addPanel(panel);
    }

    /**
     * Registers a phase that has no panel of its own.
     */
    protected void addStep(String key, String title) {
        registerPhase(key, title, (String) null);
    }

    protected void registerPhase(String key, String title, String parentKey) {
        tree.addPhase(key, title, parentKey);
        phaseNames.add(key);
    }

    /**
     * With a null parentKey, the child goes under the most recently registered top-level phase.
     * Children are not added to phaseNames, so they never become default parents. Fails with
     * RuntimeException when no phase exists yet.
     */
    protected void addChildPhase(String parentKey, String childKey, String title) {
        if (parentKey == null) {
            if (phaseNames.size() > ZERO) {
                parentKey = (String) phaseNames.get(phaseNames.size() - 1);
            } else {
                throw new RuntimeException("no parent phase found for " + "phase " + childKey);
            }
        }
        tree.addSubPhase(parentKey, childKey, title);
    }

    /**
     * A later call for the same key replaces the earlier panel.
     */
    protected void mapPanel(WizardPanel3 panel, String phaseKey) {
        phasePanels.put(phaseKey, panel);
    }

    /**
     * The card's key is the panel's name, which activatePanel uses to show it.
     */
    protected void addPanel(WizardPanel3 panel) {
        cardPanel.add(panel, panel.getName());
        panels.add(panel);
    }

    protected boolean hasBackButton() {
        return false;
    }

    protected WizardTree getNavigator() {
        return tree;
    }

    protected boolean isPhaseAllowed(String phase) {
        return true;
    }

    protected void setRestDefined(boolean value) {
        restDefined = value;
    }

    protected int getWizardWidth() {
        return WIDTH;
    }

    protected int getWizardHeight() {
        return HEIGHT;
    }

    protected int getSidebarWidth() {
        return SIDEBAR_WIDTH;
    }

    /**
     * Clears the old cards, tree entries and maps, then runs buildPhases again. A new sidebar
     * replaces the old one so that it shows the new tree, and the current phase is kept and
     * reselected if set.
     */
    protected void reset() {
        for (Iterator it = panels.iterator(); it.hasNext();) {
            WizardPanel3 panel = (WizardPanel3) it.next();
            cardPanel.remove(panel);
        }
        panels.clear();
        tree.clear();
        phaseNames.clear();
        phasePanels.clear();
        buildPhases();
        remove(sidebar);
        add(createSidebar(), BorderLayout.WEST);
        if (currentPhase != null) {
            tree.selectPhase(currentPhase);
        }
        revalidate();
    }

    /**
     * When shown, the sidebar sits WEST with a fixed width, and the cards fill the CENTER GAP
     * pixels to its right.
     */
    protected void layoutComponents() {
        setLayout(new BorderLayout(GAP, ZERO));
        if (showSidebar()) {
            add(createSidebar(), BorderLayout.WEST);
        }
        add(cardPanel, BorderLayout.CENTER);
    }

    /**
     * Stacks a transparent pane holding the tree over an opaque white pane with the optional
     * footer. Both sit in a layered pane whose preferred height of 0 is stretched by the WEST
     * region.
     */
    private JComponent createSidebar() {
        JLayeredPane layeredPane = new FillLayeredPane();
        layeredPane.setPreferredSize(new Dimension(getSidebarWidth(), ZERO));
        JPanel whitePane = new JPanel(new BorderLayout());
        whitePane.setBackground(Color.WHITE);
        whitePane.setOpaque(true);
        JComponent footer = createSidebarFooter();
        if (footer != null) {
            whitePane.add(footer, BorderLayout.SOUTH);
        }
        JPanel treePane = new JPanel(new BorderLayout());
        treePane.setOpaque(false);
        treePane.add(tree, BorderLayout.CENTER);
        tree.refresh();
        // With rest defined, an extra "... " entry with a null key stands for phases still to
        // come, and the tree is made inactive; otherwise the tree is active only when
        // hasBackButton says so.
        if (restDefined) {
            tree.addPhase(null, "... ", null);
            tree.refresh();
            tree.setActive(false);
        } else {
            tree.setActive(hasBackButton());
        }
        layeredPane.add(whitePane, JLayeredPane.DEFAULT_LAYER);
        layeredPane.add(treePane, JLayeredPane.PALETTE_LAYER);
        sidebar = layeredPane;
        return layeredPane;
    }

    protected boolean usesBusyBounds() {
        return true;
    }

    /**
     * Needs the panel to sit in a JRootPane, since getLayeredRoot looks one up; the overlay is
     * placed over busyBounds with progress 0 and a blank title.
     */
    private void showBusyOverlay() {
        busyOverlay.positionAbove(busyBounds);
        busyOverlay.setProgress(ZERO);
        busyOverlay.setTitle(" ");
        getLayeredRoot().add(busyOverlay, JLayeredPane.PALETTE_LAYER);
    }

    private JLayeredPane getLayeredRoot() {
        return ((JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class, this)).getLayeredPane();
    }

    void hideBusyOverlay() {
        JLayeredPane layeredRoot = getLayeredRoot();
        layeredRoot.remove(busyOverlay);
        // Repaints the area the overlay covered at once, so it disappears without waiting for a
        // later repaint.
        layeredRoot.paintImmediately(busyOverlay.getBounds());
        busyOverlay.setBusy(false);
    }

    /**
     * Called by ActionWorker with a Throwable thrown while running the steps.
     */
    protected void reportError(Throwable error) {
        ErrorDialog.showError(error);
    }
}
