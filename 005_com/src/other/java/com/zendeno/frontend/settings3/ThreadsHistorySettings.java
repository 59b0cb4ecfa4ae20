/*
 * Settings dialog for the thread history view that adds monitor-tooltip and thread-group-name
 * checkboxes to the background settings. The session's ThreadsHistoryViewSettings object backs
 * every getter, including getBackgroundSettings, so the inherited background value and the two
 * checkboxes are read from and written to one object. onShow loads the checkboxes after the
 * superclass step, and shouldShow saves them before it. The options panel is appended after the
 * inherited axis settings.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.view.settings.BackgroundSettings;
import com.zendeno.view.settings.ThreadsHistoryViewSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ThreadsHistorySettings extends AbstractBackgroundSettings {
  /**
   * Help topic id handed to HelpLabel.createHelpLink for the link at the end of the tooltip help
   * text.
   */
  private static final String THREADS_TOPIC = "zendeno.threads";
  private JCheckBox tooltipsCheckBox;
  private JCheckBox threadGroupCheckBox;

  public ThreadsHistorySettings(FrontendContext f) {
    super(f);
    initDialog();
  }

  public ThreadsHistoryViewSettings getThreadsHistorySettings() {
    return getSession().getThreadsHistorySettings();
  }

  @Override
  protected void onShow() {
    super.onShow();
    ThreadsHistoryViewSettings historyModel = getThreadsHistorySettings();
    tooltipsCheckBox.setSelected(historyModel.isShowMonitorTooltips());
    threadGroupCheckBox.setSelected(historyModel.isShowThreadGroupNames());
  }

  @Override
  protected boolean shouldShow() {
    ThreadsHistoryViewSettings historyModel = getThreadsHistorySettings();
    historyModel.setShowMonitorTooltips(tooltipsCheckBox.isSelected());
    // Saved before super.shouldShow, so both flags reach the model even if the superclass rejects
    // its own values.
    historyModel.setShowThreadGroupNames(threadGroupCheckBox.isSelected());
    return super.shouldShow();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    tooltipsCheckBox = new JCheckBox(FrontendMessages.getMessage("monitor.tooltips.checkbox"));
    threadGroupCheckBox = new JCheckBox(FrontendMessages.getMessage("show.thread.group.names.checkbox"));
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    setTitle(FrontendMessages.getMessage("threads.history.view.settings.title"));
  }

  @Override
  protected void addAxisSettings(JPanel content) {
    super.addAxisSettings(content);
    content.add(createOptionsPanel());
  }

  private JPanel createOptionsPanel() {
    JPanel optionsPanel = createTitledPanel(FrontendMessages.getMessage("options.title"));
    // The help text is the localized description, then a double line break, then a link to the
    // threads help topic.
    ComponentFactory.addAlignedComponent(tooltipsCheckBox, optionsPanel,
        FrontendMessages.getHtml("thread.history.monitor.tooltips",
            "If you record monitor events, waiting and blocking states that are above the recording threshold " +
                "show a tool tip with the stack traces when you hover the mouse over them.") +
            SwingUtils.doubleLineBreak() +
            HelpLabel.createHelpLink(FrontendMessages.getMessage("monitor.event.recording.more"), THREADS_TOPIC));
    optionsPanel.add(threadGroupCheckBox);
    return optionsPanel;
  }

  @Override
  public BackgroundSettings getBackgroundSettings() {
    return getThreadsHistorySettings();
  }

  @Override
  public TimelineViewSettings getTimelineSettings() {
    return getThreadsHistorySettings();
  }

  @Override
  public ViewSettings getSettings() {
    return getThreadsHistorySettings();
  }
}
