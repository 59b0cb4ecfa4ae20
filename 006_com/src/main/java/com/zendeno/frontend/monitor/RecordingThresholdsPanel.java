/*
 * Shows the current blocking and waiting recording thresholds with a change button. Values arrive
 * in two ways. The panel registers for MonitorInfo messages at construction, and each response is
 * handed to ThresholdUpdater on the Swing event thread. refresh reads the values from the
 * session's monitor view on demand.
 */
package com.zendeno.frontend.monitor;

import com.welneria.framework.gui.ColorPalette;
import com.welneria.framework.gui.SwingUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.MonitorInfo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.Session;
import com.zendeno.session.view.MonitorView;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class RecordingThresholdsPanel extends JPanel implements ResponseListener {
  private JLabel thresholdsLabel;
  private StyledLabel thresholdsText;
  private ColorPalette changeButton;

  private FrontendFrame frontend;

  public RecordingThresholdsPanel(FrontendFrame frontend) {
    this.frontend = frontend;

    setOpaque(false);

    frontend.getSessionControl().addMessageHandler(MonitorInfo.class, this);

    thresholdsLabel = new JLabel("Recording thresholds: ");
    thresholdsLabel.setOpaque(false);

    thresholdsText = new StyledLabel();

    // Clicking [Change] forwards the event through ThresholdToggleAction to the frame's view menu
    // action.
    changeButton = new ColorPalette("[Change]", new ThresholdToggleAction(this, frontend));

    setLayout(new MigLayout("insets 0", "[][][]"));

    add(thresholdsLabel);
    add(thresholdsText);
    add(changeButton);
  }

  @Override
  public void onResponse(ResponseEvent responseEvent) {
    // invokeLater queues the label update for the Swing event thread, whichever thread delivered
    // the response.
    SwingUtilities.invokeLater(new ThresholdUpdater(this, responseEvent));
  }

  /**
   * Does nothing when the frame has no session, leaving the previous text in place.
   */
  public void refresh() {
    Session session = frontend.getSession2();
    if (session != null) {
      MonitorView monitorView = session.getMonitorView();
      showThresholds(monitorView.getBlockingThreshold(), monitorView.getWaitingThreshold());
    }
  }

  /**
   * Bolds each number with its µs unit, giving "{N µs:b} blocking / {M µs:b} waiting " where N and
   * M come from FrontendApplication.formatNumber.
   */
  final void showThresholds(int blocked, int waiting) {
    StringBuilder thresholdsLabel = new StringBuilder();
    thresholdsLabel.append("{");
    thresholdsLabel.append(FrontendApplication.formatNumber(blocked));
    thresholdsLabel.append(" µs:b} blocking / ");
    thresholdsLabel.append("{");
    thresholdsLabel.append(FrontendApplication.formatNumber(waiting));
    thresholdsLabel.append(" µs:b} waiting ");
    StyledLabelBuilder.setStyledText(thresholdsText, thresholdsLabel.toString());
  }

  /**
   * Reports the baseline of the "Recording thresholds:" label, so baseline alignment in the parent
   * layout lines this panel up with the neighbouring text.
   */
  @Override
  public int getBaseline(int i, int i1) {
    return SwingUtils.getBaselineSafe(thresholdsLabel, i, i1);
  }
}
