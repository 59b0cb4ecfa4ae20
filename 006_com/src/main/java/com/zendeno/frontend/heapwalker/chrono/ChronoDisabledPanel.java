/*
 * Placeholder panel shown when allocation time recording is off. It holds a one-line message with
 * an inline link button. Clicking the link runs enableRecording, which explains the profiling
 * settings dialog when the session control reports the feature unavailable. Otherwise it asks for
 * confirmation and then applies profiling settings with chrono heap recording switched on.
 */
package com.zendeno.frontend.heapwalker.chrono;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.session.Session;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.ViewModel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ChronoDisabledPanel extends AbstractSelectionPanel
{
  public static final String NOTICE_KEY = "noChronoNotice";
  /**
   * Shared with EnableRecordingAction for its link icon.
   */
  static final Icon ICON = FrontendUtil.loadImage("profiling_settings_16.png");
  private ToolbarAction enableLink;

  public ChronoDisabledPanel(ViewHost host)
  {
    super(host, false);
    initComponents();
  }

  @Override
  public String getTitle()
  {
    return "zendeno.views.heapwalker.chrono";
  }

  @Override
  protected boolean hasButtonPanel()
  {
    return false;
  }

  @Override
  protected ViewModel createAction()
  {
    return null;
  }

  @Override
  protected void createWidgets()
  {
    super.createWidgets();
    // createContentPanel reads enableLink, so it depends on this having run first.
    enableLink = new EnableRecordingAction(this);
  }

  @Override
  protected JPanel createContentPanel()
  {
    JPanel contentPanel = new JPanel(new GridBagLayout());
    contentPanel.setBackground(Color.WHITE);
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = 0;
    // Row 0 with relative columns puts the label, the link and the second label in one row, left
    // to right.
    c.gridx = GridBagConstraints.RELATIVE;
    c.fill = GridBagConstraints.NONE;
    contentPanel.add(new JLabel("Please enable allocation time recording in the "), c);

    contentPanel.add(
            ButtonUtils.applyButtonStyle(enableLink.createButton(false), true), c);

    contentPanel.add(new JLabel("  profiling settings in order to view data."), c);
    return contentPanel;
  }

  @Override
  protected Action createUseAction()
  {
    return null;
  }

  @Override
  protected MenuBuilder createDescriptor()
  {
    return null;
  }

  @Override
  public ExportView getSelectionStep()
  {
    return null;
  }

  final void enableRecording()
  {
    FrontendFrame frame = (FrontendFrame) getView().getHeapWalker().getSession();
    // When the feature is unavailable the user gets only an explanation and nothing is changed.
    if (frame.getSessionControl().isFeatureUnavailable()) {
      FrontendUtil.showMessage(frame.getWindowHandle(),
              "This feature was not enabled in the profiling settings.\n" +
                      "Please enable recording of allocation times on the \"Features\" tab\n" +
                      "of the profiling settings dialog and profile your application again.",
              JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    if (((YesNo) FrontendUtil.askEnumOption(frame.getWindowHandle(),
            "Would you like to enable allocation time recording for this session?",
            YesNo.YES,
            YesNo.NO,
            3)).isYes()) {
      // Settings are changed only after a yes answer and are then applied through the frame for
      // this session.
      Session session2 = frame.getSession2();
      session2.setChronoHeap(true);
      session2.setTemplateId("");
      HeapWalkerView view = getView().getHeapWalker();
      ((FrontendFrame)view.getSession()).applyProfilingSettings(view.getHostWindow(), true);
    }
  }
}
