/*
 * Edge popup for the locking history graph that adds a link below the base content. The link opens
 * the selected edge in the monitor history view or, if the view cannot select it, warns that
 * events appear there only after they complete. Activated hyperlinks in the popup carry an event
 * time in their description, and that time is selected in the graph. Each time the popup is shown,
 * a main panel refresh is queued unless the monitors section is busy.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.HyperlinkButton;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.MonitorsSection;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitor.stack.MonitorHistoryView;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

public class MonitorHistoryPopup extends EdgePanel {
  
  private HyperlinkButton link;
  
  public MonitorHistoryPopup(LockingHistoryGraph graph) {
    super(graph);
  }
  
  public MonitorHistoryPopup(LockingHistoryGraph graph, FrontendContext frontend,
      JComponent dialogParent) {
    super(graph, frontend, dialogParent);
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    
    link = new HyperlinkButton(new AbstractAction(MonitorMessages.getMessage("show.in.monitor.history.action")) {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        // Hides the popup first, so it does not stay open over the view switch or the warning
        // dialog.
        hidePopup();
        MonitorHistoryView monitorHistoryView = getMonitorHistoryView();
        // The view switch happens only when selectEntry succeeds; on false the warning is shown
        // and the current view stays.
        if (monitorHistoryView.selectEntry(getSelectedEdge())) {
          BaseLockGraph usageView = getUsageView();
          if (usageView != null) {
            // Clears the hover state in the usage graph before another view takes over.
            usageView.clearEdgeHover();
          }
          getFrontend().getSessionPanel().showView(monitorHistoryView);
        } else {
          DialogUtil.showMessage(getDialogParent(), MonitorMessages.getMessage("monitor.entry.not.found.alert"), 
              MonitorMessages.getText("monitor.entry.not.found.message", 
                  "The selected entry is not available in the monitor history view.\n\n" +
                  "Events are added to the monitor history view after they complete."), 
              JOptionPane.WARNING_MESSAGE);
        }
      }
    });
    link.setBackground(getBackgroundColor());
  }

  private MonitorHistoryView getMonitorHistoryView() {
    return getMonitorsSection().getMonitorHistoryView();
  }

  private MonitorsSection getMonitorsSection() {
    return getFrontend().getSessionPanel().findView(MonitorsSection.class);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    // Puts the link on its own row beneath the content laid out by the base class.
    getContentPane().add(link, "newline");
  }
  
  @Override
  protected String getLayoutConstraints() {
    return "[]";
  }
  
  @Override
  protected void onHyperlink(HyperlinkEvent event) {
    // Only activation reacts; hover enter and exit events are ignored. The description must be a
    // decimal number, or Long.parseLong throws.
    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      onTimeChanged(Long.parseLong(event.getDescription()));
    }
  }
  
  @Override
  protected void onTimeChanged(long time) {
    hidePopup();
    BaseLockGraph usageView = getUsageView();
    if (usageView != null) {
      // The hook runs only when a usage view exists, and just before the cast and the selection,
      // so the usage view is expected to be a LockingHistoryGraph.
      beforeSelect();
      ((LockingHistoryGraph) usageView).selectEvent(time);
    }
  }
  
  /**
   * Empty by default; subclasses can override it to act just before an event is selected.
   */
  protected void beforeSelect() {
    // hook
  }
  
  @Override
  protected void internalShowPopup(int x, int y, Component invoker) {
    final MonitorsSection monitorsSection = getMonitorsSection();
    // The refresh is deferred to a later event-queue turn, while the popup is shown at once below
    // either way.
    if (!monitorsSection.isMonitorsBusy()) {
      EventQueue.invokeLater(() -> {
            getMonitorHistoryView();
            getFrontend().getMainPanel().refresh();
          });
    }
    
    super.internalShowPopup(x, y, invoker);
  }
}
