/*
 * Signature options panel that adds time, self time, invocation count and average time checkboxes
 * backed by a TimeViewSettings model. The constructor flags decide which of the time-related boxes
 * are placed on the panel, but load and save always touch all four. The session config is read on
 * every load and save. When call recording uses sampling, the invocation count box is cleared and
 * disabled, and the stored flag is left unchanged.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.ComponentFactory;
import com.zendeno.config.SessionConfig;
import com.zendeno.view.settings.TimeViewSettings;
import com.zendeno.frontend.FrontendMessages;

import java.util.function.Supplier;

import javax.swing.JCheckBox;

public class CallTreeSettings extends SignatureOptionsPanel<TimeViewSettings> {
  public static final String AVERAGE_TIME_TOOLTIP = FrontendMessages.getHtml("call.tree.average.time",
      "If selected, the total time divided by the number of invocations is shown in square brackets for each node. " +
          "This value is not displayed if the invocation count is 0, for example if an invocation has not completed yet or " +
          "if sampling is chosen as the method call recording type." );

  public static final String INVOCATION_COUNT_CHECKBOX_NAME = "showInvocationCountCheckBox";
  public static final String SELF_TIME_CHECKBOX_NAME = "showSelfTimeCheckBox";
  public static final String TIME_CHECKBOX_NAME = "showTimeCheckBox";
  public static final String AVERAGE_CHECKBOX_NAME = "showAverageCheckbox";

  private Supplier<SessionConfig> sessionConfSupplier;
  private final boolean showTimeOptions;
  private final boolean showSelfTimeOptions;

  private JCheckBox timeCheckBox;
  private JCheckBox selfTimeCheckBox;
  private JCheckBox invocationCountCheckBox;
  private JCheckBox averageCheckBox;

  public CallTreeSettings(Supplier<TimeViewSettings> supplier,
                          Supplier<SessionConfig> sessionConfSupplier,
                          boolean showTimeOptions,
                          boolean showSelfTimeOptions) {
    // Passes false where AllocationView passes true; the suppliers and flags are stored before
    // initialize() runs.
    super(supplier, false);
    this.sessionConfSupplier = sessionConfSupplier;
    this.showTimeOptions = showTimeOptions;
    this.showSelfTimeOptions = showSelfTimeOptions;
    initialize();
  }

  @Override
  protected String getDescription() {
    return FrontendMessages.getHtml("cpu.call.tree.percentage.bar",
        "If selected, a percentage bar will be displayed in the tree. Its length is proportional to the time spent in this node " +
        "including all descendant nodes and its light-red part indicates the percentage of the self time in the current node.");
  }

  @Override
  protected void createCheckBoxes() {
    super.createCheckBoxes();
    timeCheckBox = new JCheckBox(FrontendMessages.getMessage("show.time.checkbox"));
    timeCheckBox.setName(TIME_CHECKBOX_NAME);
    selfTimeCheckBox = new JCheckBox(FrontendMessages.getMessage("show.self.time.checkbox"));
    selfTimeCheckBox.setName(SELF_TIME_CHECKBOX_NAME);
    invocationCountCheckBox = new JCheckBox(FrontendMessages.getMessage("show.invocation.count.checkbox"));
    invocationCountCheckBox.setName(INVOCATION_COUNT_CHECKBOX_NAME);
    averageCheckBox = new JCheckBox(FrontendMessages.getMessage("show.average.times.in.brackets.checkbox"));
    averageCheckBox.setName(AVERAGE_CHECKBOX_NAME);
  }

  @Override
  protected void addExtraControls() {
    super.addExtraControls();
    // The time and average boxes are added only when showTimeOptions is true, self time only when
    // showSelfTimeOptions is true, and invocation count always.
    if (showTimeOptions) {
      add(timeCheckBox);
    }
    if (showSelfTimeOptions) {
      add(selfTimeCheckBox);
    }
    add(invocationCountCheckBox);
    if (showTimeOptions) {
      ComponentFactory.addAlignedComponent(averageCheckBox, this, AVERAGE_TIME_TOOLTIP);
    }
  }

  @Override
  public void loadSettings() {
    super.loadSettings();
    TimeViewSettings callTree = getModel();
    // Every box is loaded even when it is not on the panel, so a hidden option writes back its own
    // model value on save and stays as it was.
    timeCheckBox.setSelected(callTree.isShowTime());
    selfTimeCheckBox.setSelected(callTree.isShowSelfTime());
    // Under sampling the count box is forced off and disabled, and the model's invocation-count
    // flag is not read.
    if (getSessionConf().getCallRecordingSettings().isSampling()) {
      invocationCountCheckBox.setSelected(false);
      invocationCountCheckBox.setEnabled(false);
    } else {
      invocationCountCheckBox.setSelected(callTree.isShowInvocationCount());
    }
    averageCheckBox.setSelected(callTree.isShowAverage());
  }

  @Override
  public void saveSettings() {
    super.saveSettings();
    TimeViewSettings callTree = getModel();
    callTree.setShowTime(timeCheckBox.isSelected());
    callTree.setShowSelfTime(selfTimeCheckBox.isSelected());
    if (!getSessionConf().getCallRecordingSettings().isSampling()) {
      // do not overwrite the setting with an incorrect value if the checkbox is disabled
      callTree.setShowInvocationCount(invocationCountCheckBox.isSelected());
    }
    callTree.setShowAverage(averageCheckBox.isSelected());
  }

  /**
   * Fetched fresh from the supplier, so the sampling check uses the session config as it is at
   * load or save time.
   */
  private SessionConfig getSessionConf() {
    return sessionConfSupplier.get();
  }
}
