/*
 * Extends the monitor edge popup with a link button that hides the popup and opens the current
 * monitor history entry. It opens the entry only if that entry matches the entry selected in the
 * popup; otherwise it shows an alert. Links in the label pane carry an entry start time as their
 * href. showEntry parses that time and passes it to the view after calling the clearSelection
 * hook. Before the popup is shown, an unavailable history service triggers a deferred lookup and
 * monitor refresh.
 */
package com.zendeno.frontend.monitor.popup;

import com.welneria.framework.gui.HyperlinkButton;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.monitor.history.HistoryEntry;
import com.zendeno.frontend.views.MonitorHistory;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.event.HyperlinkEvent;

public class HistoryLinkPopup extends MonitorEdgePopup {
  private HyperlinkButton historyButton;

  public HistoryLinkPopup(MarkHost view) {
    super(view);
  }

  public HistoryLinkPopup(MarkHost view, MainWindow context, JComponent ownerComponent) {
    super(view, context, ownerComponent);
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    historyButton = new HyperlinkButton(new AbstractAction(FrontendMessages.getMessage("show.in.monitor.history.action")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        hidePopup();
        final HistoryEntry historyEntry = findHistoryEntry();
        // Navigation happens only when the history's current entry matches the entry chosen in the
        // popup. On a match the view's selection is cleared first and the services are then asked
        // to show the entry.
        if (historyEntry.matches(getSelectedEntry())) {
          MonitorView view = getView();
          if (view != null) {
            view.deselect();
          }
          getContext().getServices().show(historyEntry);
        } else {
          DialogUtil.showMessage(getOwnerComponent(), FrontendMessages.getMessage("monitor.entry.not.found.alert"),
              FrontendMessages.getText("monitor.entry.not.found.message",
                  "The selected entry is not available in the monitor history view.\n\nEvents are added to the monitor history view after they complete."),
              2);
        }
      }
    });
    historyButton.setBackground(getPopupBackground());
  }

  private HistoryEntry findHistoryEntry() {
    MonitorHistory historyService = getHistoryService();
    return historyService.getCurrentEntry();
  }

  private MonitorHistory getHistoryService() {
    return getContext().getServices().getService(MonitorHistory.class);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    // "newline" puts the button on its own row below the rows the base class lays out. That row
    // exists because getExtraRowConstraints adds one.
    getContentPane().add(historyButton, "newline");
  }

  @Override
  protected String getExtraRowConstraints() {
    // The base layout appends this to "[][grow]", giving "[][grow][]" so the history button gets a
    // third row.
    return "[]";
  }

  @Override
  protected void onHyperlinkActivated(HyperlinkEvent event) {
    // The listener also receives hover enter and exit events, and only activation navigates. The
    // description is the href text, and Long.parseLong throws NumberFormatException if it is not a
    // plain number.
    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      showEntry(Long.parseLong(event.getDescription()));
    }
  }

  @Override
  protected void showEntry(final long startTime) {
    hidePopup();
    MonitorView view = getView();
    if (view != null) {
      // clearSelection is an empty hook here. A subclass can override it to drop its own selection
      // before the view jumps to the entry.
      clearSelection();
      ((MarkHost)view).showEntry(startTime);
    }
  }

  protected void clearSelection() {
  }

  @Override
  protected void internalShowPopup(int x, int y, Component owner) {
    MonitorHistory historyService = getHistoryService();
    if (!historyService.isAvailable()) {
      // The lookup and refresh are queued on the event thread, so they run after this call returns
      // and the popup is already showing.
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          findHistoryEntry();  // called for its side effects only
          getContext().getMonitor().refresh();
        }
      });
    }
    super.internalShowPopup(x, y, owner);
  }
}
