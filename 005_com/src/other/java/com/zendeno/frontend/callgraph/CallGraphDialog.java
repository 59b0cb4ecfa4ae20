/*
 * Two-phase dialog that creates a call graph: first an options phase, then a phase for choosing
 * the initially shown nodes. Entering the method phase builds a ProbeRequest from the options
 * panel and asks the owning CallGraphView for a graph. On success showResult puts the nodes into
 * the initial nodes panel; on failure the dialog cancels. While the request runs, the wait cursor
 * is shown and the options buttons are disabled, and both outcomes restore them. The done flag is
 * set by cancel and cleared on each phase change, and result holds the last graph delivered, read
 * through findLayeredPane.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.wizard.PhaseListener;
import com.welneria.framework.wizard.PhasedDialog;
import com.welneria.framework.wizard.WizardFrame;
import com.zendeno.core.calltree.request.ProbeRequest;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.d.display.ManagedWindow;
import com.zendeno.frontend.d.b.thread.ThreadSelection;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

public class CallGraphDialog extends PhasedDialog implements PhaseListener {
  private static final int PREFERRED_WIDTH = 750;
  private static final int PREFERRED_HEIGHT = 550;
  private static final int PREFERRED_DIVIDER = 170;

  private static final String OPTIONS_KEY = "options";
  private static final String METHOD_KEY = "method";

  private CallGraphOptionsPanel optionsPanel;
  private InitialNodesPanel initialNodesPanel;
  private CallGraphView frontend;

  /**
   * True only after cancel, and cleared again by every phase change.
   */
  private boolean done = false;
  /**
   * Last graph delivered by showResult; null before the first one arrives.
   */
  private CallGraph result;

  public CallGraphDialog(CallGraphView owner) {
    super(null, CpuMessages.getString("create.call.graph.title"));

    frontend = owner;
    // Builds both panels; this must happen before setVisible, which calls optionsPanel.refresh.
    hideOverlay();
  }

  @Override
  public void setVisible(boolean aFlag) {
    // Whenever the dialog is opened make sure the controls are consistent
    if (aFlag) {
      // Copies the CPU view's current thread, status and aggregation choices into the options
      // controls.
      optionsPanel.refresh();
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    super.setVisible(aFlag);
  }

  public boolean isDone() {
    return done;
  }

  public CallGraphView getPlatformPadding() {
    return frontend;
  }

  @Override
  public void cancel() {
    // Also reached through the failure callback passed to requestGraph in onPhaseChanged.
    done = true;

    // Re-enable the buttons at the bottom
    optionsPanel.setButtonsEnabled(true);

    super.cancel();
  }

  private void showResult(final CallGraph result) {
    // The update runs on the Swing event thread via invokeLater, whatever thread delivers the
    // graph.
    SwingUtilities.invokeLater(() -> {
      this.result = result;
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      // The aggregation level is read from the options panel when the result arrives, not when the
      // request was made.
      initialNodesPanel.setNodes(this.result.getNodes(), optionsPanel.getAggregationLevel());
      initialNodesPanel.reset();
      optionsPanel.setButtonsEnabled(true);
    });
  }

  public CallGraphOptionsPanel createSidebar() {
    return optionsPanel;
  }

  public InitialNodesPanel showOverlay() {
    return initialNodesPanel;
  }

  @Override
  public void onPhaseChanged(String key) {
    done = false;    

    // Returning to the options phase resets that panel and leaves the previous result in place.
    if (key.equals(OPTIONS_KEY)) {
      optionsPanel.reset();
    } else if (key.equals(METHOD_KEY)) {
      ThreadSelection selection = optionsPanel.getThreadSelection();
      // Root nodes and view filter are null unless the call tree extras apply and are ticked; the
      // node filter is then an empty RemovalPlan, so getOptions can be called on it here without a
      // null check.
      ProbeRequest request = new ProbeRequest(selection.getThreads(), optionsPanel.getAggregationLevel(),
          optionsPanel.getThreadStatus(), optionsPanel.getRootNodes()).withTracking(optionsPanel.getViewFilter());
      request.withLiveSet(optionsPanel.getNodeFilter().getOptions());

      // Any existing graph in the view is reset before the new request goes out.
      frontend.resetGraph();
      frontend.requestGraph(request, selection.getValue(), selection.getThreads(), optionsPanel.getNodeFilter(),
        this::showResult,
        s -> cancel()
      );

      // Wait cursor and disabled buttons last until showResult or cancel reverses them.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      optionsPanel.setButtonsEnabled(false);
    }
  }

  @Override
  protected void definePhases() {
    addPhase(OPTIONS_KEY, CpuMessages.getString("select.graph.options.index.label"));
    addPhase(METHOD_KEY, CpuMessages.getString("select.first.node.index.label"));
  }
  
  @Override
  protected int getBaseWidth() {
    return PREFERRED_WIDTH;
  }

  @Override
  protected int getBaseHeight() {
    return PREFERRED_HEIGHT;
  }

  @Override
  protected int getBaseSidebarWidth() {
    return PREFERRED_DIVIDER;
  }

  @Override
  protected void registerHelp() {
    super.registerHelp();

    WizardFrame win = getWindow();
    // Makes the wizard window the default owner for managed windows, and closeWindow in onHidden
    // releases it again.
    ManagedWindow.setDefaultOwner(win);
    win.setBounds(win.getPreferredBounds());
  }

  @Override
  protected void onHidden() {
    super.onHidden();
    ManagedWindow.closeWindow(getWindow());
  }

  /**
   * Creates both panels with this dialog as their parent; they reach the owning view through
   * getPlatformPadding, and the constructor assigns frontend before this call.
   */
  private void hideOverlay() {
    optionsPanel = new CallGraphOptionsPanel(this);
    initialNodesPanel = new InitialNodesPanel(this);

    addPanel(optionsPanel);
    addPanel(initialNodesPanel);
  }

  public CallGraph findLayeredPane() {
    return result;
  }

  @Override
  public void disposeWindows() {
    // After disposal getPlatformPadding returns null, so the panels can no longer reach the view.
    frontend = null;
    super.disposeWindows();
  }
}
