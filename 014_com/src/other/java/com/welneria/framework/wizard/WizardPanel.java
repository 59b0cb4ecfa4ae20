/*
 * Runs a multi-phase wizard. Subclasses register phases and pages in buildPhases; a PhaseNavigator
 * keeps phase order, parents and the selection, and a CardLayout shows one page at a time. Phase
 * changes and finish pass through runAfterTasks, which first drains queued WizardTasks on a
 * SwingWorker behind a WizardHeader overlay and only then runs the change on the event thread. The
 * handler hears each phase name plus the dialogCompleted and defineRest events. The panel lives in
 * a WizardDialog, a WizardFrame, or, after showModal, in no window, where setVisible(true) blocks
 * until finished.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.CellFocusHandler;
import com.welneria.framework.gui.ErrorReporter;
import com.welneria.framework.gui.FillLayeredPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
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
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public abstract class WizardPanel extends JPanel {
   public static final String dialogCompletedEvent = "dialogCompleted";
   public static final String defineRestEvent = "defineRest";
   private static final int wizardWidth = 700;
   private static final int wizardHeight = 500;
   private static final int sidebarWidth = 200;
   private static final int gap = 10;
   private static final int padding = 0;
   /**
    * Falls back to this panel, so a subclass passing null must implement PhaseListener or the
    * constructor's cast throws ClassCastException.
    */
   private PhaseListener handler;
   private String title;
   private WizardDialog dialog;
   private WizardFrame frame;
   private CardLayout cardLayout;
   private JPanel cardPanel;
   /**
    * Every phase added through addPhaseWithParent, in order, whatever its parent argument;
    * addSubPhase entries are not listed.
    */
   private List<String> phaseNames = new LinkedList<>();
   private String currentPhase;
   private boolean finished = false;
   private boolean defineRest = false;
   private JComponent sidebar;
   private HashSet<WizardPage> panels = new HashSet<>();
   private PhaseNavigator navigator;
   /**
    * Filled only by registerPanel; these pages are the only ones whose isComplete can block
    * leaving a phase.
    */
   private Map<String, WizardPage> panelsByName = new HashMap<>();
   /**
    * Page still awaiting commit; currentPanel keeps the shown page after this is cleared.
    */
   private WizardPage pendingPanel;
   private WizardPage currentPanel;
   /**
    * Set by markCompleting while the dialogCompleted event runs, keeping the wizard open.
    */
   private boolean completing;
   private boolean aborted;
   /**
    * Set only by showModal; it changes how pages are entered, when the handler is called and
    * whether setVisible blocks.
    */
   private boolean running = false;
   private WizardHeader overlay;
   /**
    * Drained in order by TransitionWorker on a background thread, then cleared on the event
    * thread.
    */
   private LinkedList<WizardTask> pendingTasks = new LinkedList<>();
   /**
    * Page area the overlay sits above; empty at first and kept from an earlier transition when no
    * page is shown or animation is off.
    */
   private Rectangle overlayBounds = new Rectangle();
   private volatile boolean busy;

   public WizardPanel(PhaseListener handler, String title) {
      if (handler != null) {
         this.handler = handler;
      } else {
         this.handler = (PhaseListener)this;
      }

      this.title = title;
      // Navigator and card panel must exist before initialize, because buildPhases registers
      // phases into the first and pages into the second.
      this.navigator = new PhaseNavigator(this);
      this.cardPanel = new JPanel(this.cardLayout = new CardLayout());
      // Runs inside the constructor, so buildPhases and other overrides execute before the
      // subclass's own fields are initialised; returning false skips overlay, phases and layout
      // here.
      if (this.shouldInitialize()) {
         this.initialize();
      }

   }

   protected boolean shouldInitialize() {
      return true;
   }

   protected void initialize() {
      this.createOverlay();
      // Phases come before layout because createSidebar refreshes the navigator from them and
      // reads the defineRest flag buildPhases may set.
      this.buildPhases();
      this.layoutComponents();
   }

   public void showAsFrameWithIcons(CascadingFrame parent, List<Image> icons) {
      this.dialog = null;
      this.frame = new WizardFrame(this, parent);
      if (icons != null) {
         SwingLafUtils.setIconImages(icons, this.frame);
      }

      this.setVisible(true);
   }

   public void showAsFrame(CascadingFrame parent) {
      this.showAsFrameWithIcons(parent, null);
   }

   public void addTask(WizardTask task) {
      // Only queued; the task runs at the next runAfterTasks call, such as a phase change or
      // finish.
      this.pendingTasks.add(task);
   }

   public boolean hasPendingTasks() {
      return this.pendingTasks.size() > 0;
   }

   public boolean isBusy() {
      return this.busy;
   }

   public void showModal() {
      // With running set, showPanel enters each page through the console and advances on its own,
      // and with no dialog or frame this call blocks until finished.
      this.running = true;
      this.setVisible(true);
   }

   public boolean isRunning() {
      return this.running;
   }

   public WizardHeader getOverlay() {
      return this.overlay;
   }

   public WizardPage getCurrentPanel() {
      return this.currentPanel;
   }

   public PhaseListener getHandler() {
      return this.handler;
   }

   public Window getWindow() {
      return (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
   }

   public boolean isFinished() {
      return this.finished;
   }

   public String getTitle() {
      return this.title;
   }

   public boolean isAborted() {
      return this.aborted;
   }

   public void showInWindow(Window parent) {
      this.frame = null;
      this.dialog = new WizardDialog(this, parent);
      this.setVisible(true);
   }

   public PhaseNavigator getNavigator() {
      return this.navigator;
   }

   /**
    * Commits the shown page at most once: the pending reference is cleared after commit, so a
    * second call returns true without committing.
    */
   public boolean completeCurrentPanel() {
      if (this.pendingPanel == null) {
         return true;
      } else {
         boolean result = this.pendingPanel.commit();
         this.pendingPanel = null;
         return result;
      }
   }

   public void setAborted(boolean aborted) {
      this.aborted = aborted;
   }

   public void setTitle(String title) {
      this.title = title;
      if (this.dialog != null) {
         this.dialog.setTitle(title);
      }

      if (this.frame != null) {
         this.frame.setTitle(title);
      }

   }

   public void setPhaseEnabled(String phase, boolean enabled) {
      this.navigator.setPhaseEnabled(phase, enabled);
   }

   public boolean isPhaseAvailable(String phase) {
      return this.navigator.isPhaseEnabled(phase);
   }

   public boolean gotoNextPhase() {
      String next = null;
      if (this.currentPhase == null) {
         next = this.getFirstPhase();
      } else {
         // If parentOf gives "db" for the current phase and "users" for the next, the page
         // registered as "db" must be complete, otherwise false is returned and nothing moves.
         next = this.navigator.nextPhase(this.currentPhase);
         String curParent = this.navigator.parentOf(this.currentPhase);
         String nextParent = next == null ? null : this.navigator.parentOf(next);
         // leaving a parent phase requires its page to be complete
         if (curParent != null && !curParent.equals(this.currentPhase) && !curParent.equals(nextParent)) {
            WizardPage panel = this.panelsByName.get(curParent);
            if (panel != null && !panel.isComplete()) {
               return false;
            }
         }
      }

      // True can come back before the phase changes, since gotoPhase waits for pending tasks; with
      // no next phase and defineRest on, only the defineRest event fires and currentPhase stays.
      if (next != null) {
         this.gotoPhase(next);
         return true;
      } else if (this.defineRest) {
         this.handler.onPhaseChanged("defineRest");
         return true;
      } else {
         return false;
      }
   }

   protected String getFirstPhase() {
      // Throws IndexOutOfBoundsException when no phase was registered.
      return this.phaseNames.get(0);
   }

   protected List<String> getPhaseNames() {
      return this.phaseNames;
   }

   public boolean goBack() {
      String prev = this.navigator.previousPhase(this.currentPhase);
      if (prev != null) {
         this.gotoPhase(prev);
         return true;
      } else {
         return false;
      }
   }

   public void finish() {
      this.runAfterTasks(() -> {
         // Reset first so that only a markCompleting call made during this handler call keeps the
         // wizard open; otherwise it ends finished and hidden.
         completing = false;
         handler.onPhaseChanged("dialogCompleted");
         if (!completing) {
            finished = true;
            setVisible(false);
         }

      });
   }

   public List<PhaseNode> getPhaseNodes(String phase) {
      return this.navigator.nodesFor(phase);
   }

   public void showPanel(WizardPage panel) {
      // The card is found by getName, so it must match the name the page had when addPanel added
      // it.
      this.cardLayout.show(this.cardPanel, panel.getName());
      this.pendingPanel = panel;
      this.currentPanel = panel;
      if (this.running) {
         try {
            // Console run: enter returning false or a user cancel ends the wizard; success queues
            // gotoNextPhase, so pages follow one another with no button press.
            if (!panel.enter(ConsoleImpl.getInstance())) {
               this.cancel();
            } else {
               SwingUtilities.invokeLater(this::gotoNextPhase);
            }
         } catch (UserCanceledException e) {
            this.cancel();
         }
      }

   }

   public void clearPanel() {
      this.pendingPanel = null;
   }

   protected String getPanelTitle() {
      return null;
   }

   protected void onHidden() {
   }

   protected WizardDialog getDialog() {
      return this.dialog;
   }

   protected WizardFrame getFrame() {
      return this.frame;
   }

   public void cancel() {
      // finished is set before hiding so a console waiter in setVisible leaves its loop; aborted
      // is left unchanged.
      this.finished = true;
      this.setVisible(false);
   }

   public boolean isDefineRestEnabled() {
      return this.defineRest;
   }

   public boolean canLeavePhaseTo(String targetPhase) {
      if (this.currentPhase == null) {
         return true;
      } else {
         String curParent = this.navigator.parentOf(this.currentPhase);
         // Each phase between the current parent and the target is checked; one registered page
         // reporting incomplete blocks the move, unregistered phases never do.
         for (String phase : this.navigator.phasesBetween(curParent, targetPhase)) {
            WizardPage panel = this.panelsByName.get(phase);
            if (panel != null && !panel.isComplete()) {
               return false;
            }
         }

         return true;
      }
   }

   protected boolean isPhaseEnterable(String phase) {
      return true;
   }

   protected String translate(String phase) {
      return phase;
   }

   protected void createOverlay() {
      this.overlay = new WizardHeader();
   }

   protected abstract void buildPhases();

   protected JComponent createSidebarFooter() {
      return null;
   }

   protected boolean hasSidebar() {
      return true;
   }

   protected void onShow() {
   }

   protected void markCompleting() {
      this.completing = true;
   }

   protected boolean hasBackButton() {
      return false;
   }

   protected void addPhaseWithPanel(String phaseName, String parentPhase, WizardPage panel) {
      this.addPhaseWithParentAndPanel(phaseName, parentPhase, null, panel);
   }

   protected void addPhaseWithParentAndPanel(String phaseName, String parentPhase, String panelName, WizardPage panel) {
      this.addPhaseWithParent(phaseName, parentPhase, panelName);
      this.addPanel(panel);
   }

   protected void addPhase(String phaseName, String parentPhase) {
      this.addPhaseWithParent(phaseName, parentPhase, (String)null);
   }

   protected void addPhaseWithParent(String phaseName, String parentPhase, String panelName) {
      this.navigator.addPhase(phaseName, parentPhase, panelName);
      // Appending here is what lets addSubPhase pick this phase as its default parent.
      this.phaseNames.add(phaseName);
   }

   protected void addSubPhase(String parentPhase, String subPhaseName, String panelName) {
      // A null parent means the phase added last: after addPhase("a", null) and addPhase("b",
      // null) the sub-phase goes under "b"; with none added it throws.
      if (parentPhase == null) {
         if (this.phaseNames.size() <= 0) {
            throw new RuntimeException("no parent phase found for phase " + subPhaseName);
         }

         parentPhase = this.phaseNames.get(this.phaseNames.size() - 1);
      }

      this.navigator.addSubPhase(parentPhase, subPhaseName, panelName);
   }

   protected void registerPanel(WizardPage panel, String key) {
      this.panelsByName.put(key, panel);
   }

   protected void addPanel(WizardPage panel) {
      this.cardPanel.add(panel, panel.getName());
      this.panels.add(panel);
   }

   protected void setDefineRestEnabled(boolean enabled) {
      this.defineRest = enabled;
   }

   protected int getDialogWidth() {
      return 700;
   }

   protected int getDialogHeight() {
      return 500;
   }

   protected int getSidebarWidth() {
      return 200;
   }

   public void reset() {
      // Removes all pages and registries, rebuilds them through buildPhases, swaps in a fresh
      // sidebar and reselects the current phase; buildPhases must register pages again because
      // panelsByName is emptied.
      for (WizardPage panel : this.panels) {
         this.cardPanel.remove(panel);
      }

      this.panels.clear();
      this.navigator.clear();
      this.phaseNames.clear();
      this.panelsByName.clear();
      this.buildPhases();
      this.remove(this.sidebar);
      this.add(this.createSidebar(), "West");
      if (this.currentPhase != null) {
         this.navigator.select(this.currentPhase);
      }

      this.revalidate();
   }

   protected void layoutComponents() {
      // 10 pixels between sidebar and page area; "West" and "Center" are BorderLayout region
      // names.
      this.setLayout(new BorderLayout(10, 0));
      if (this.hasSidebar()) {
         this.add(this.createSidebar(), "West");
      }

      this.add(this.cardPanel, "Center");
   }

   private JComponent createSidebar() {
      JLayeredPane sidebar = new FillLayeredPane();
      JPanel header = new JPanel(new BorderLayout());
      header.setBackground(Color.WHITE);
      header.setOpaque(true);
      int width = this.getSidebarWidth();
      JComponent footer = this.createSidebarFooter();
      if (footer != null) {
         header.add(footer, "South");
      } else if (Util.isMacOS()) {
         width += 20;
      }

      // Height 0 is harmless in the WEST region, which BorderLayout stretches to the container's
      // height.
      sidebar.setPreferredSize(new Dimension(width, 0));
      JPanel navContainer = new JPanel(new BorderLayout());
      navContainer.setOpaque(false);
      navContainer.add(this.navigator, "Center");
      this.navigator.refresh();
      // With defineRest a trailing "... " node is added and navigation is switched off; otherwise
      // the navigator is clickable only when a back button is offered.
      if (this.defineRest) {
         this.navigator.addPhase(null, "... ", (String)null);
         this.navigator.refresh();
         this.navigator.setNavigationEnabled(false);
      } else {
         this.navigator.setNavigationEnabled(this.hasBackButton());
      }

      sidebar.add(header, JLayeredPane.DEFAULT_LAYER);
      sidebar.add(navContainer, JLayeredPane.PALETTE_LAYER);
      this.sidebar = sidebar;
      return sidebar;
   }

   protected boolean shouldAnimate() {
      return true;
   }

   private void showOverlay() {
      // Starts from zero progress and a one-space message, placed over the last captured page
      // bounds on the window's palette layer.
      this.overlay.placeAbove(this.overlayBounds);
      this.overlay.setProgress(0);
      this.overlay.setMessage(" ");
      this.getRootLayeredPane().add(this.overlay, JLayeredPane.PALETTE_LAYER);
   }

   private JLayeredPane getRootLayeredPane() {
      // Throws NullPointerException while the panel is not inside a root pane.
      JRootPane root = (JRootPane)SwingUtilities.getAncestorOfClass(JRootPane.class, this);
      return root.getLayeredPane();
   }

   private void hideOverlay() {
      JLayeredPane layeredPane = this.getRootLayeredPane();
      layeredPane.remove(this.overlay);
      // Removal alone does not repaint, so the vacated area is painted now; setBusy only queues
      // its change.
      layeredPane.paintImmediately(this.overlay.getBounds());
      this.overlay.setBusy(false);
   }

   protected void handleError(Throwable t) {
      ErrorReporter.report(t);
   }

   public void runAfterTasks(Runnable runnable) {
      WizardPage panel = this.getCurrentPanel();
      if (panel != null && this.shouldAnimate()) {
         this.overlayBounds = panel.getOverlayBounds();
      }

      // With no queued tasks the callback runs at once on the caller's thread and no overlay
      // appears.
      if (this.pendingTasks.size() == 0) {
         runnable.run();
      } else {
         CellFocusHandler focusHandler = null;
         if (panel != null) {
            focusHandler = new CellFocusHandler(panel);
            focusHandler.install();
         }

         // Navigation stays off and the focus handler holds the page until TransitionWorker.done
         // restores them.
         this.getNavigator().setNavigationEnabled(false);
         this.showOverlay();
         this.busy = true;
         (new WizardPanel.TransitionWorker(runnable, focusHandler)).execute();
      }

   }

   public void gotoPhase(final String phase) {
      this.runAfterTasks(() -> {
         // currentPhase changes only here, so while tasks run, or after one fails, the old phase
         // stays current.
         currentPhase = phase;
         if (phase != null) {
            navigator.select(phase);
            // In a console run the handler call is posted to the event queue instead of made in
            // place.
            if (running) {
               SwingUtilities.invokeLater(() -> handler.onPhaseChanged(phase));
            } else {
               handler.onPhaseChanged(phase);
            }
         }

      });
   }

   public void reloadPhase() {
      if (this.currentPhase != null) {
         this.gotoPhase(this.currentPhase);
      }

   }

   @Override
   public void setVisible(boolean show) {
      if (show) {
         // onShow is skipped in console runs; each show restarts from the first phase before the
         // window appears.
         if (!this.running) {
            this.onShow();
         }

         this.currentPhase = null;
         this.finished = false;
         this.gotoNextPhase();
      }

      String panelTitle = this.getPanelTitle();
      if (this.dialog != null) {
         if (panelTitle != null) {
            this.dialog.setName(this.getPanelTitle());
         }

         // Showing the modal dialog blocks here until a later setVisible(false) hides it.
         this.dialog.setVisible(show);
         if (!show) {
            this.onHidden();
         }
      } else if (this.frame != null) {
         if (panelTitle != null) {
            this.frame.setName(this.getPanelTitle());
         }

         this.frame.setVisible(show);
         if (!show) {
            synchronized(this) {
               this.notifyAll();
            }

            this.onHidden();
         }
      } else {
         if (!this.running) {
            // No dialog, frame or console run: there is nowhere to show the wizard.
            throw new IllegalStateException();
         }

         if (show) {
            // console mode: block until the wizard is finished
            while(!this.finished) {
               try {
                  synchronized(this) {
                     // Interruptions are ignored and finished is checked again; only cancel or
                     // finish, through setVisible(false), ends the wait.
                     this.wait();
                  }
               } catch (InterruptedException e) {
               }
            }
         } else {
            synchronized(this) {
               this.notifyAll();
            }
         }
      }

   }

   /**
    * Runs queued tasks off the event thread; done then applies the outcome on the event thread.
    */
   private class TransitionWorker extends SwingWorker {
      private final Runnable callback;
      private final CellFocusHandler busyIndicator;

      public TransitionWorker(Runnable callback, CellFocusHandler busyIndicator) {
         this.callback = callback;
         this.busyIndicator = busyIndicator;
      }

      /**
       * Runs the pending tasks in order and returns the first one that failed, or null.
       */
      protected WizardTask nextTask() throws Exception {
         Iterator iterator = WizardPanel.this.pendingTasks.iterator();
         while (iterator.hasNext()) {
            WizardTask task = (WizardTask)iterator.next();
            // Each task is removed before it runs, so a failing one is not retried: with A, B, C
            // and B failing, A and B run, B is returned and done discards C.
            iterator.remove();
            if (!task.perform(WizardPanel.this)) {
               return task;
            }
         }

         return null;
      }

      @Override
      protected void done() {
         // Drops tasks left after a failure or error, along with any added meanwhile.
         WizardPanel.this.pendingTasks.clear();
         WizardPanel.this.overlay.setBusy(false);

         try {
            WizardTask task = (WizardTask)this.get();
            if (task != null) {
               // An immediate task loses the overlay before complete runs, others keep it during
               // complete; either way the transition callback is skipped.
               boolean immediate = task.isImmediate();
               if (immediate) {
                  WizardPanel.this.hideOverlay();
               }

               task.complete(WizardPanel.this);
               if (!immediate) {
                  WizardPanel.this.hideOverlay();
               }
            } else {
               WizardPanel.this.hideOverlay();
               // Only when every task succeeded does the transition callback run.
               this.callback.run();
            }
         } catch (InterruptedException e) {
            WizardPanel.this.handleError(e);
            WizardPanel.this.hideOverlay();
         } catch (ExecutionException e) {
            // Reports the task's own exception rather than its wrapper; the callback is skipped.
            WizardPanel.this.handleError(e.getCause());
            WizardPanel.this.hideOverlay();
         }

         if (this.busyIndicator != null) {
            this.busyIndicator.release();
         }
         // Navigation and busy are restored on every path, after the outcome is handled.
         WizardPanel.this.getNavigator().setNavigationEnabled(true);
         WizardPanel.this.busy = false;
      }

      @Override
      protected Object doInBackground() throws Exception {
         return this.nextTask();
      }
   }
}
