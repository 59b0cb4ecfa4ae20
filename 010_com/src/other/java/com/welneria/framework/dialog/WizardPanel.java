/*
 * Base for multi-step wizards: a subclass's buildPhases names the phases for the PhaseNavigator
 * sidebar, adds their pages as cards and registers pages for completeness checks. showWindow or
 * showFrame wraps the panel in a WizardDialog or WizardFrame, and setVisible(true) resets the
 * state and calls advance to pick the first phase. advance, goBack, goToPhase and finish all go
 * through runWithTasks: queued WizardTasks run on a SwingWorker behind a ProgressPanel overlay,
 * and the navigation step runs only if every task succeeds. A chosen phase name goes to the host's
 * handleAction, and showPhase flips the card layout to a page. Without a host window,
 * setVisible(true) waits on this object's monitor until finished is set and a hide calls
 * notifyAll.
 */
package com.welneria.framework.dialog;

import com.welneria.framework.AppServices;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.ErrorReporter;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LafDetector;
import com.welneria.framework.gui.LayeredContainer;
import com.welneria.framework.gui.OutlineBorder;
import com.welneria.framework.gui.laf.ThemeManager;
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
import javax.swing.border.Border;

public abstract class WizardPanel extends JPanel
{
    /**
     * Action name sent to host.handleAction by finish.
     */
    public static final String EVENT_DIALOG_COMPLETED = "dialogCompleted";
    
    /**
     * Action name sent by advance when no phase follows and setRestDefined(true) was called.
     */
    public static final String EVENT_DEFINE_REST = "defineRest";

    private static final int DEFAULT_WIDTH = 700;
    private static final int DEFAULT_HEIGHT = 500;
    /**
     * Sidebar width before the footer offset, the macOS no-footer extra and GUI scaling.
     */
    private static final int SIDEBAR_WIDTH = 210;

    // the defining owner
    private WizardHost host;
    // wizard title
    private String title;
    // window for this wizard
    private WizardDialog windowHost;
    // use if frame wizard
    private WizardFrame frameHost;
    // layout switching between wizard pages
    private CardLayout cardLayout;
    // panel for wizard pages
    private JPanel cardPanel;
    // list of phase names
    private List<String> phases = new LinkedList<>();
    /**
     * Name of the phase last chosen by goToPhase; setVisible(true) resets it to null, so advance
     * starts from the first phase.
     */
    private String currentPhase;
    /**
     * Set by cancel, and by finish unless markCompleted ran; the wait loop in setVisible exits on
     * it.
     */
    private boolean finished = false;
    /**
     * When true, advancing past the last phase fires EVENT_DEFINE_REST, and the sidebar shows a
     * trailing "... " item with navigation off.
     */
    private boolean hasRest = false;
    /**
     * Sidebar container from the latest createSidebar; rebuild removes it before adding a new one.
     */
    private JComponent wrapper;

    /**
     * Pages added as cards, kept so rebuild can take them out of the card panel.
     */
    private HashSet<WizardPage> phasePanels = new HashSet<>();

    private PhaseNavigator navigator;
    /**
     * Pages registered by name; read only by the completeness checks in advance and canProceedTo.
     */
    private Map<String, WizardPage> phaseMap = new HashMap<>();
    /**
     * Page shown by showPhase whose commit has not run yet; resolvePending commits it and clears
     * it.
     */
    private WizardPage pendingPhase;
    private WizardPage activePhase;
    /**
     * Cleared before EVENT_DIALOG_COMPLETED is sent; if markCompleted sets it during handling,
     * finish keeps the wizard visible.
     */
    private boolean advancing;
    private boolean keepOpen;
    /**
     * Set by markActive; when true, showPhase runs pages through the console, goToPhase defers
     * host actions with invokeLater, and setVisible may run with no host window.
     */
    private boolean shown = false;
    private ProgressPanel busyOverlay;
    // tasks still to run
    private LinkedList<WizardTask> pendingTasks = new LinkedList<>();
    
    /**
     * Rectangle the busy overlay sits above, in the root layered pane's coordinates.
     */
    private Rectangle overlayBounds = new Rectangle();
    // true when we're processing background tasks
    private volatile boolean running;
    /**
     * Unscaled; updateSidebarWidth applies GUI scaling each time it runs.
     */
    private int sidebarWidth;

    public WizardPanel(WizardHost parentHost, String wizTitle)
    {
        // A null parentHost makes this panel its own host; the cast then throws ClassCastException
        // unless the subclass implements WizardHost.
        host = Objects.requireNonNullElseGet(parentHost, () -> (WizardHost)this);
        title = wizTitle;
        navigator = new PhaseNavigator(this);
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        // init runs during this constructor, before any subclass field initializers, so a subclass
        // that needs its own fields can defer init through shouldInit.
        if (shouldInit())
        {
            init();
        }
    }

    // subclass override - return false if we do not want init() called yet
    protected boolean shouldInit()
    {
        return true;
    }

    protected void init()
    {
        // Order matters: the sidebar built in layoutComponents reads the navigator's phases and
        // hasRest, which buildPhases sets up.
        createBusyOverlay();
        buildPhases();
        layoutComponents();
    }

    public void showFrameWithIcons(BaseFrame parentFrame, List<Image> icons)
    {
        // Clearing the dialog host makes setVisible act on the new frame alone.
        windowHost = null;
        frameHost = new WizardFrame(this, parentFrame);
        if (icons != null)
        {
            GuiUtils.setFrameIcons(icons, frameHost);
        }
        setVisible(true);
    }

    public void showFrame(BaseFrame parentFrame)
    {
        showFrameWithIcons(parentFrame, null);
    }

    public void addTask(WizardTask task)
    {
        // Queued tasks run at the next runWithTasks, before its navigation step.
        pendingTasks.add(task);
    }

    public boolean hasTasks()
    {
        return !pendingTasks.isEmpty();
    }

    public boolean isRunning()
    {
        return running;
    }

    public void markActive()
    {
        // shown is set first so setVisible neither applies the theme nor throws; with no dialog or
        // frame host, this call blocks until the wizard finishes.
        shown = true;
        setVisible(true);
    }

    public boolean isActive()
    {
        return shown;
    }

    public ProgressPanel getBusyOverlay()
    {
        return busyOverlay;
    }

    public WizardPage getActivePhase()
    {
        return activePhase;
    }

    // -------------------------------------------------------------------------
    // Getters and Setters
    // -------------------------------------------------------------------------

    public void showWindow(Window parent)
    {
        // Clearing the frame host makes setVisible act on the new dialog alone.
        frameHost = null;
        windowHost = new WizardDialog(this, parent);
        setVisible(true);
    }

    public WizardHost getOwner()
    {
        return host;
    }

    public Window getWindow()
    {
        // Null while the panel is not inside any window.
        return (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
    }

    public boolean isFinished()
    {
        return finished;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isKeepOpen()
    {
        return keepOpen;
    }

    public void setKeepOpen(boolean keepOpen)
    {
        this.keepOpen = keepOpen;
    }

    public void setTitle(String title)
    {
        // Also retitles whichever host window exists.
        this.title = title;
        if (windowHost != null)
        {
            windowHost.setTitle(title);
        }
        if (frameHost != null)
        {
            frameHost.setTitle(title);
        }
    }

    public String getHelpTopic()
    {
        return null;
    }

    public void setPhaseEnabled(String phaseName, boolean enable)
    {
        navigator.setPhaseEnabled(phaseName, enable);
    }

    public boolean canGoTo(String phaseName)
    {
        return navigator.isEnabled(phaseName);
    }

    public boolean resolvePending()
    {
        // With nothing pending the answer is true; otherwise it is the page's commit result, and
        // the page is cleared even when commit fails, so a second call returns true.
        if (pendingPhase == null)
        {
            return true;
        }
        boolean rc = pendingPhase.commit();
        pendingPhase = null;
        return rc;
    }

    public void goToPhase(String phaseName)
    {
        runWithTasks(() ->
        {
            // Recorded before selection, so a null name only clears the current phase and triggers
            // no action.
            currentPhase = phaseName;
            if (phaseName != null)
            {
                navigator.select(phaseName);
                if (shown)
                {
                    // In console mode the host action is queued on the event thread, so it runs
                    // after this call returns.
                    SwingUtilities.invokeLater(() -> host.handleAction(phaseName));
                }
                else
                {
                    host.handleAction(phaseName);
                }
            }
        });
    }

    // run the runnable - if there are currently pending tasks, pop
    // the progress dialog up and run the tasks, then call runnable
    public void runWithTasks(Runnable runnable)
    {
        // This local page shadows the currentPhase name field. Overlay bounds are captured even
        // when no tasks run.
        WizardPage currentPhase = getActivePhase();
        if (currentPhase != null && shouldCaptureBounds())
        {
            overlayBounds = currentPhase.getOverlayBounds();
        }
        if (pendingTasks.isEmpty())
        {
            // no tasks to run, just run the runnable
            runnable.run();
        }
        else
        {
            LafDetector busyDialog;
            if (currentPhase != null)
            {
                // we have an active phase (ex. not the first one we're loading)
                busyDialog = new LafDetector(currentPhase);
                busyDialog.start();
            }
            else
            {
                busyDialog = null;
            }
            // disable nav buttons and show progress
            getNavigator().setActive(false);
            showBusyOverlay();

            // The runnable is handed to the worker, which runs it in done only if every queued
            // task succeeds; navigation stays off until then.
            running = true;
            new TransitionWorker(runnable, busyDialog)
                .execute();
        }
    }

    public void reloadPhase()
    {
        // Re-enters the current phase through goToPhase, so pending tasks and the host action run
        // again.
        if (currentPhase != null)
        {
            goToPhase(currentPhase);
        }
    }

    public boolean advance()
    {
        String nextPhase;
        if (currentPhase == null)
        {
            // we haven't started yet
            nextPhase = getFirstPhaseName();
        }
        else
        {
            // Example: current "b1" under parent "b", next "c" under another parent; if registered
            // page "b" is not complete, advance returns false and stays. When the current phase is
            // itself the parent, or the next phase shares the parent, no check is made.
            nextPhase = navigator.getNext(currentPhase);
            // make sure all in the current page are also complete
            String parentName = navigator.getParent(currentPhase);
            String nextParent = (nextPhase == null) ? null :
                        navigator.getParent(nextPhase);
            if (parentName != null && !parentName.equals(currentPhase)
                && !parentName.equals(nextParent))
            {
                WizardPage parent = phaseMap.get(parentName);
                if (parent != null && !parent.isComplete())
                {
                    // parent not complete, just get out
                    return false;
                }
            }
        }
        if (nextPhase != null)
        {
            // True means navigation was requested; with tasks pending it happens later, after they
            // succeed.
            goToPhase(nextPhase);
            return true;
        }
        else
        {
            if (hasRest)
            {
                // define the rest of it
                host.handleAction(WizardPanel.EVENT_DEFINE_REST);
                return true;
            }
            else
                return false;
        }
    }

    protected String getFirstPhaseName()
    {
        // LinkedList.getFirst throws NoSuchElementException when buildPhases added no phases.
        return phases.getFirst();
    }

    protected List<String> getPhaseNames()
    {
        return phases;
    }

    public boolean goBack()
    {
        // With no previous phase, returns false and nothing changes.
        String prevPhase = navigator.getPrevious(currentPhase);
        if (prevPhase != null)
        {
            goToPhase(prevPhase);
            return true;
        }
        return false;
    }

    public void finish()
    {
        runWithTasks(() ->
        {
            // If the completion handler calls markCompleted, the wizard stays visible; otherwise
            // it is marked finished and hidden.
            advancing = false;
            host.handleAction(EVENT_DIALOG_COMPLETED);
            if (!advancing)
            {
                finished = true;
                setVisible(false);
            }
        });
    }

    public List<NavigationItem> getNavigationItems(String phaseName)
    {
        return navigator.getItems(phaseName);
    }

    public void showPhase(WizardPage nextPhase)
    {
        // The page's getName must match the key given in addPhasePanel, or the card does not
        // change.
        cardLayout.show(cardPanel, nextPhase.getName());
        pendingPhase = nextPhase;
        activePhase = nextPhase;
        if (shown)
        {
            try
            {
                // In console mode the page runs in the console: false or a user cancel cancels the
                // wizard, and success queues advance to the next phase.
                if (!nextPhase.runInConsole(ConsoleImpl.getInstance()))
                {
                    cancel();
                }
                else
                {
                    SwingUtilities.invokeLater(this::advance);
                }
            }
            catch(UserCanceledException uce)
            {
                cancel();
            }
        }
    }

    public void clearPendingPhase()
    {
        pendingPhase = null;
    }

    @Override
    public void setVisible(boolean show)
    {
        if (show)
        {
            if (!shown)
            {
                // Help-topic registration happens only outside console mode.
                applyTheme();
            }
            currentPhase = null;
            finished = false;
            // advance runs before the host window becomes visible, so the first phase is chosen
            // (or its tasks queued) first; a modal dialog's setVisible(true) then blocks until it
            // is hidden.
            advance();
        }
        String windowName = getWindowName();
        if (windowHost != null)
        {
            if (windowName != null)
            {
                windowHost.setName(getWindowName());
            }
            windowHost.setVisible(show);
            if (!show)
            {
                onHidden();
            }
        }
        else if (frameHost != null)
        {
            if (windowName != null)
            {
                frameHost.setName(getWindowName());
            }
            frameHost.setVisible(show);
            // Hiding the frame wakes any thread waiting in the wait loop below; the dialog branch
            // calls no notifyAll.
            if (!show)
            {
                synchronized(this)
                {
                    notifyAll();
                }
                onHidden();
            }
        }
        else
        {
            if (!shown)
            {
                // Without a dialog or frame host, only console mode (markActive) may show or hide
                // the panel.
                throw new IllegalStateException();
            }
            if (show)
            {
                // Waits on this object's monitor until finished; interrupts are swallowed and the
                // wait resumes, and a hide calls notifyAll to wake it.
                while (!finished)
                {
                    try
                    {
                        synchronized(this)
                        {
                            wait();
                        }
                    }
                    catch(InterruptedException ie)
                    {
                        continue;
                    }
                }
            }
            else
            {
                synchronized(this)
                {
                    notifyAll();
                }
            }
        }
    }

    protected String getWindowName()
    {
        return null;
    }

    // subclass override
    protected void onHidden()
    {
    }

    protected WizardDialog getWindowHost()
    {
        return windowHost;
    }

    protected WizardFrame getFrameHost()
    {
        return frameHost;
    }

    // -------------------------------------------------------------------------
    // Other methods
    // -------------------------------------------------------------------------

    public void cancel()
    {
        // finished is set before hiding, so a woken wait loop sees it and exits.
        finished = true;
        setVisible(false);
    }

    public boolean isRestDefined()
    {
        return hasRest;
    }

    public boolean canProceedTo(String phaseName)
    {
        // Before any phase is chosen every target is allowed; afterwards each registered page
        // between the current parent and the target must be complete, and unregistered names are
        // skipped.
        if (currentPhase == null)
            return true;

        String parentName = navigator.getParent(currentPhase);
        for(String child : navigator.getPhasesBetween(parentName, phaseName))
        {
            WizardPage childPhase = phaseMap.get(child);
            if (childPhase != null && !childPhase.isComplete())
                return false;
        }

        return true;
    }

    // -------------------------------------------------------------------------
    // Overrideable
    // -------------------------------------------------------------------------

    protected void createBusyOverlay()
    {
        busyOverlay = new ProgressPanel();
    }

    // creates all phases
    protected abstract void buildPhases();

    protected JComponent createFooter()
    {
        return null;
    }

    protected boolean showsSidebar()
    {
        return true;
    }

    protected void applyTheme()
    {
        AppServices.getInstance().getWindowManager()
            .registerHelpTopic(getRootPane(), getHelpTopic());
    }

    // subclass override
    protected void markCompleted()
    {
        // Call from the EVENT_DIALOG_COMPLETED handler to keep the wizard open, as when more
        // phases were added.
        advancing = true;
    }

    protected boolean hasNext()
    {
        // Default false leaves the sidebar navigator inactive when no rest is defined.
        return false;
    }

    protected PhaseNavigator getNavigator()
    {
        return navigator;
    }

    private int getFooterOffset()
    {
        // Example: on Linux with the sidebar shown and hasExtraFooter true, the offset is 50, so
        // the preferred width is 750 and the sidebar width 260.
        if (!Util.isWindows() && !Util.isMacOS() && showsSidebar() && hasExtraFooter())
        {
            return 50;
        }
        return 0;
    }

    public final int getPreferredWidth()
    {
        return getBaseWidth() + getFooterOffset();
    }

    protected int getBaseWidth()
    {
        return DEFAULT_WIDTH;
    }

    protected int getBaseHeight()
    {
        return DEFAULT_HEIGHT;
    }

    public final int getSidebarWidth()
    {
        return getBaseSidebarWidth() + getFooterOffset();
    }

    protected int getBaseSidebarWidth()
    {
        return SIDEBAR_WIDTH;
    }

    public void rebuild()
    {
        // Every phase structure is emptied and rebuilt by buildPhases; the card panel stays in
        // place and only the sidebar is replaced.
        for (WizardPage phase : phasePanels)
        {
            cardPanel.remove(phase);
        }

        phasePanels.clear();
        navigator.clear();
        phases.clear();
        phaseMap.clear();

        buildPhases();
        // removing wrapper removes both navigator and footer
        remove(wrapper);
        JComponent sidebar = createSidebar();
        add(sidebar, BorderLayout.WEST);

        if (currentPhase != null)
        {
            // Re-selects the previous phase by name, so that name must still exist after
            // buildPhases.
            navigator.select(currentPhase);
        }

        revalidate();
    }

    // -------------------------------------------------------------------------
    // Protected methods
    // -------------------------------------------------------------------------

    protected String localize(String keycode)
    {
        return keycode;
    }

    protected boolean canEnter(String point)
    {
        return true;
    }

    protected void setRestDefined(boolean hasRest)
    {
        this.hasRest = hasRest;
    }

    protected void addPhase(String phaseName, String navLabel, WizardPage phase)
    {
        addPhase(phaseName, navLabel, null, phase);
    }

    protected void addPhase(String phaseName, String navLabel,
        String helpName, WizardPage phase)
    {
        addPhase(phaseName, navLabel, helpName);
        addPhasePanel(phase);
    }

    protected void addPhase(String phaseName, String navLabel)
    {
        addPhase(phaseName, navLabel, (String)null);
    }


    protected void addPhase(String phaseName, String navLabel,
        String helpName)
    {
        navigator.addPhase(phaseName, navLabel, helpName);
        phases.add(phaseName);
    }

    protected void insertPhase(String parentName, String childName,
        String label)
    {
        if (parentName == null)
        {
            // A null parent attaches the child to the most recently added root phase, which
            // requires at least one.
            if (phases.isEmpty())
            {
                // we need at least one root phase
                throw new RuntimeException("no parent phase found for phase "
                    + childName);
            }

            parentName = phases.getLast();
        }

        navigator.addChildPhase(parentName, childName, label);
    }

    protected void registerPhase(WizardPage phase, String phaseName)
    {
        // Registration only feeds completeness checks; it adds no card and no navigator entry.
        phaseMap.put(phaseName, phase);
    }

    protected void addPhasePanel(WizardPage phase)
    {
        // Cards are keyed by the page's own name, which showPhase uses to flip to it.
        cardPanel.add(phase, phase.getName());
        phasePanels.add(phase);
    }

    protected void layoutComponents()
    {
        // 8-pixel margin all round, and a 16-pixel gap between sidebar and cards.
        setBorder(GuiUtils.createEmptyBorder(8, 8, 8, 8));
        setLayout(new BorderLayout(16, 0));
        if (showsSidebar())
        {
            add(createSidebar(), BorderLayout.WEST);
        }
        add(cardPanel, BorderLayout.CENTER);
    }

    private JComponent createSidebar()
    {
        // Two layers: the themed background and footer on the default layer, the navigator above
        // it on the palette layer.
        JLayeredPane wrapper = new LayeredContainer();
        // used for theme color
        ThemedPanel themeContainer = new ThemedPanel();
        sidebarWidth = getSidebarWidth();

        JComponent footer = createFooter();

        if (footer != null)
        {
            themeContainer.add(footer, BorderLayout.SOUTH);
        }
        else
        {
            if (Util.isMacOS())
            {
                // Example: with no footer on macOS the default 210 becomes 230 before scaling.
                sidebarWidth = sidebarWidth + 20;
            }
        }

        JPanel navPanel = new JPanel(new BorderLayout());
        navPanel.setOpaque(false);
        navPanel.add(navigator, BorderLayout.CENTER);
        navigator.refresh();
        if (hasRest)
        {
            // A nameless "... " item stands in for phases not yet defined, and navigation stays
            // off.
            navigator.addPhase(null, "... ", null);
            navigator.refresh();
           
            navigator.setActive(false);
        }
        else
        {
            navigator.setActive(hasNext());
        }
        
        wrapper.add(themeContainer, JLayeredPane.DEFAULT_LAYER);
        wrapper.add(navPanel, JLayeredPane.PALETTE_LAYER);

        this.wrapper = wrapper;
        // Registered so updateSidebarWidth re-applies scaling; until then the wrapper has no
        // preferred width set here.
        ComponentConfigurer.register(this, WizardPanel::updateSidebarWidth);

        return wrapper;
    }

    private void updateSidebarWidth()
    {
        // Zero height is enough because BorderLayout stretches the WEST component vertically and
        // uses only its preferred width.
        Dimension dims = new Dimension(GuiUtils.scaleInt(sidebarWidth), 0);
        wrapper.setPreferredSize(dims);
    }

    // override and return false to keep the overlay bounds from being
    // taken from the active page
    protected boolean shouldCaptureBounds()
    {
        return true;
    }

    protected boolean hasExtraFooter()
    {
        // override in subclass if extras are shown
        return false;
    }

    private void showBusyOverlay()
    {
        // The overlay is placed in the root layered pane, so overlayBounds must be in that pane's
        // coordinates; the band lands directly above them.
        busyOverlay.placeAbove(overlayBounds);
        busyOverlay.setProgress(0);
        busyOverlay.setStatus(" ");
        JLayeredPane layeredRoot = getLayeredRoot();
        layeredRoot.add(busyOverlay, JLayeredPane.PALETTE_LAYER);
    }

    private JLayeredPane getLayeredRoot()
    {
        // Throws NullPointerException when the panel is in no JRootPane, so tasks can only run
        // once the panel is shown in a window.
        return ((JRootPane)SwingUtilities.getAncestorOfClass(
            JRootPane.class, this)).getLayeredPane();
    }

    private void hideBusyOverlay()
    {
        JLayeredPane layeredRoot = getLayeredRoot();
        // Removing a component does not repaint the area it covered at once, hence the immediate
        // repaint of that area.
        layeredRoot.remove(busyOverlay);
        // repaint the area the overlay covered
        layeredRoot.paintImmediately(busyOverlay.getBounds());
        busyOverlay.setAnimated(false);
    }

    /**
     * Reports task exceptions and interrupts raised while the worker runs.
     */
    protected void handleError(Throwable t)
    {
        // delegate to ErrorReporter in gui
        ErrorReporter.report(t);
    }
    
    /**
     * doInBackground runs the queued tasks off the event thread; done handles the outcome and
     * restores navigation on the event thread.
     */
    private class TransitionWorker extends SwingWorker
    {
        private final Runnable onComplete;
        private final LafDetector busyDialog;

        public TransitionWorker(Runnable doAfter, LafDetector busyDial)
        {
            onComplete = doAfter;
            busyDialog = busyDial;
        }

        protected WizardTask runNextTask() throws Exception
        {
            // Tasks run in queue order, each removed before it runs; the first one returning false
            // stops the run and is returned, and null means all succeeded.
            for(Iterator<WizardTask> iter = pendingTasks.iterator();
                iter.hasNext();)
            {
                WizardTask task = iter.next();
                iter.remove();
                if (!task.run(WizardPanel.this))
                {
                    return task;
                }
            }
            return null;
        }

        @Override
        protected void done()
        {
            // clear task list before handling result
            pendingTasks.clear();
            // turn off progress bar animation
            busyOverlay.setAnimated(false);

            try
            {
                WizardTask result = (WizardTask)get();
                // null indicates all tasks succeeded
                if (result != null)
                {
                    // The failed task chooses whether the overlay hides before or after its
                    // handleFailure runs; either way the navigation runnable is skipped.
                    boolean needReload = result.hidesOverlayFirst();
                    if (needReload)
                    {
                        // hide the overlay before the failed task's handler runs
                        hideBusyOverlay();
                    }
                    result.handleFailure(WizardPanel.this);
                    // otherwise hide it after the handler has run
                    if (!needReload)
                    {
                        hideBusyOverlay();
                    }
                }
                else
                {
                    hideBusyOverlay();
                    onComplete.run();
                }
            }
            catch(InterruptedException ie)
            {
                handleError(ie);
                hideBusyOverlay();
            }
            catch(ExecutionException ee)
            {
                handleError(ee.getCause());
                hideBusyOverlay();
            }
            // After success, failure or exception, the busy tracker stops, navigation is
            // re-enabled and running is cleared.
            if (busyDialog != null)
            {
                busyDialog.stop();
            }
            getNavigator().setActive(true);
            running = false;
        }

        @Override
        protected Object doInBackground() throws Exception
        {
            return runNextTask();
        }    
    }
    
    public void disposeHosts()
    {
        // Disposes and forgets both hosts; a later showWindow or showFrame creates a new one.
        if (windowHost != null)
        {
            windowHost.dispose();
            windowHost = null;
        }
        if (frameHost != null)
        {
            frameHost.dispose();
            frameHost = null;
        }
    }

    /**
     * Sidebar background panel coloured with GuiUtils.getLazyTextColor; updateUI rebuilds its
     * border, so a theme change brings an outline in the dark theme and none otherwise.
     */
    private static class ThemedPanel extends JPanel
    {
        public ThemedPanel()
        {
            setLayout(new BorderLayout());
            GuiUtils.makeTransparent(this);
            setBackground(GuiUtils.getLazyTextColor());
            setOpaque(true);
        }

        @Override
        public void updateUI()
        {
            super.updateUI();
            setBorder(createBorder());
        }

        private static Border createBorder()
        {
            if (ThemeManager.isDark2())
            {
                return new OutlineBorder();
            }
            else
            {
                return null;
            }
        }
    }
}
