/*
 * Panel for two call-tracer options: a spinner for the maximum number of recorded call traces and
 * a checkbox for recording calls into unprofiled classes. Each option has a getter and setter
 * pair, so an owner can load values into the panel and read them back. The constructor creates the
 * controls before laying them out. The panel itself and every component added to it go through
 * makeWrapperTransparent.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.tables.TransparentPanel;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class CallTraceView extends TransparentPanel {
  private JSpinner spinner;
  private JCheckBox unprofiledCheckBox;

  public CallTraceView(TransparentPanel m) {
    super(m);
    createControls();
    layoutControls();
  }

  public int getMaxRecordedCalls() {
    // The cast assumes an Integer value, which holds for this model: SpinnerNumberModel starts at
    // Integer 0, and setMaxRecordedCalls boxes an int.
    Integer maxRecordedCalls = (Integer) SwingLafUtils.getSpinnerValue(spinner);
    return maxRecordedCalls.intValue();
  }

  public void setMaxRecordedCalls(int maxRecordedCalls) {
    spinner.setValue(maxRecordedCalls);
  }

  public boolean isRecordUnprofiled() {
    return unprofiledCheckBox.isSelected();
  }

  public void setRecordUnprofiled(boolean recordUnprofiled) {
    unprofiledCheckBox.setSelected(recordUnprofiled);
  }

  private void createControls() {
    spinner = createSpinner();
    makeWrapperTransparent(spinner);

    unprofiledCheckBox = new JCheckBox(FrontendMessages.getMessage("record.calls.into.unprofiled.classes.checkbox"));
    makeWrapperTransparent(unprofiledCheckBox);
  }

  private void layoutControls() {
    makeWrapperTransparent(this);
    // One label column and one growing column; the unrel gap separates the spinner row from the
    // checkbox row.
    setLayout(new MigLayout("insets 0", "[][grow]", "[]unrel[]"));
    add(makeWrapperTransparent(new JLabel(FrontendMessages.getMessage("maximum.recorded.call.traces.checkbox"))));
    add(spinner, "wrap");
    // spanx with split puts the checkbox and its help label together in one cell that spans the
    // second row.
    add(unprofiledCheckBox, "spanx, split");
    add(makeWrapperTransparent(new HelpLabel(FrontendMessages.getHtml("call.tracer.record.filtered",
        "By default, the call tracer ignores compact filters and only traces method calls into profiled classes. To see compact-filtered classes as well, you can select this option."),
        new JComponent[]{unprofiledCheckBox})));
  }

  private JSpinner createSpinner() {
    SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel();
    // Minimum 0 and no maximum, so the model refuses negative values. The arrows step by 10000,
    // for example from 0 to 10000 to 20000.
    spinnerNumberModel.setMinimum(0);
    spinnerNumberModel.setStepSize(10000);
    JSpinner spinner = new JSpinner(spinnerNumberModel);
    ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(7);
    return spinner;
  }
}
