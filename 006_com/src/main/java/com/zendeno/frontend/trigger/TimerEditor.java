/*
 * Wizard page for a timer trigger with four settings: unlimited or limited firing, a count used
 * for the limited type, an interval, and an offset from JVM start before the first firing.
 * initialize builds the radio group, spinners and unit combos, and addListeners routes
 * radio-button events to actionPerformed. onInit loads the trigger into the controls, and
 * onPrepare writes every value back. The count controls are enabled only while the LIMITED type is
 * selected.
 */
package com.zendeno.frontend.trigger;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.trigger2.TimerTrigger;
import com.zendeno.trigger2.TimerType;
import com.zendeno.frontend.triggers.TriggerEditDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class TimerEditor extends TriggerEditor2 {

  private static final String className = TimerEditor.class.getName();

  /**
   * Holds one radio button per TimerType value; actionPerformed checks its buttons as event
   * sources.
   */
  private RadioButtonGroup timerTypeGroup;
  private JSpinner countSpinner;
  private JSpinner offsetSpinner;
  private EnumComboBox offsetUnit;
  private JSpinner intervalSpinner;
  private EnumComboBox intervalUnit;
  /**
   * Kept as a field so the label can be disabled together with the count spinner.
   */
  private JLabel countLabel;


  public TimerEditor(TriggerEditDialog model) {
    super(model, className);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Any radio button of the group triggers a refresh of the count controls; other sources go to
    // the superclass.
    if (timerTypeGroup.containsSource(source)) {
      updateEnabledState();
    } else {
      super.actionPerformed(e);
    }
  }

  @Override
  protected String getHeading() {
    return "Configure timer";
  }

  @Override
  public String createTitleLabel() {
    return "Timer";
  }

  @Override
  public void onInit() {
    super.onInit();
    TimerTrigger t = getTimer();
    // All values load first and the enabled state is updated last, so a stored UNLIMITED type
    // disables the count even though its value is shown.
    timerTypeGroup.setSelectedValue(t.getTimerType());
    countSpinner.setValue(t.getCount());
    offsetSpinner.setValue(t.getOffsetTime());
    offsetUnit.setSelectedValue(t.getOffsetTimeUnit());
    intervalSpinner.setValue(t.getIntervalTime());
    intervalUnit.setSelectedValue(t.getIntervalTimeUnit());
    updateEnabledState();
  }

  @Override
  protected void onPrepare() {
    super.onPrepare();
    TimerTrigger t = getTimer();
    t.setTimerType((TimerType)timerTypeGroup.getSelectedValue());
    // The count is stored even for UNLIMITED timers, so the value is still there if the type is
    // switched back to LIMITED.
    t.setCount((Integer)countSpinner.getValue());
    t.setOffsetTime((Integer)offsetSpinner.getValue());
    t.setOffsetTimeUnit((TimeUnit2)offsetUnit.getSelectedValue());
    t.setIntervalTime((Integer)intervalSpinner.getValue());
    t.setIntervalTimeUnit((TimeUnit2)intervalUnit.getSelectedValue());
  }

  private TimerTrigger getTimer() {
    return (TimerTrigger)getModel().getTrigger();
  }

  @Override
  protected void initialize() {
    super.initialize();
    // Every spinner below runs from 0 to Integer.MAX_VALUE in steps of 1, so the Integer casts in
    // onPrepare hold and negative values cannot be entered.
    timerTypeGroup = new RadioButtonGroup(TimerType.values());

    countLabel = new JLabel("Count:");
    countSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    countSpinner.setName("count");

    offsetSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    offsetSpinner.setName("offset");

    offsetUnit = new EnumComboBox(TimeUnit2.values());
    offsetUnit.setName("offsetTimeUnit");

    intervalSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    intervalSpinner.setName("interval");

    intervalUnit = new EnumComboBox(TimeUnit2.values());
    intervalUnit.setName("intervalTimeUnit");
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    timerTypeGroup.addActionListener((ActionListener)this);
  }

  @Override
  protected JPanel createContent() {
    // Rows: two radio rows with no gap, the count row, a doubled unrelated gap before the
    // interval, then the offset hint and the offset.
    JPanel panel = new JPanel(new MigLayout("fillx, insets 0", "[]rel[grow]", "[]0[]0[]2*unrel[]unrel[nogrid]unrel[]"));
    panel.add(new JLabel("Timer type:"));
    panel.add(timerTypeGroup.getButton(TimerType.UNLIMITED), "wrap");
    // skip leaves the label column empty, so LIMITED sits under UNLIMITED.
    panel.add(timerTypeGroup.getButton(TimerType.LIMITED), "skip, wrap");
    // Indents the count label under the LIMITED button by the inherited radio button width.
    panel.add(countLabel, "skip, split 2, gapbefore " + radioWidth);
    // The count spinner is held at half its preferred width, narrower than the 70% interval and
    // offset spinners.
    panel.add(countSpinner, "wrap, width pref*0.5!, sgy spinners");
    panel.add(new JLabel("Interval:"));
    panel.add(intervalSpinner, "width pref*0.7!, split 2, sgy spinners");
    panel.add(intervalUnit, "wrap, sgy spinners");
    panel.add(new WrappingTextLabel("You can specify an offset between the start time of the JVM and the first time that the timer will fire."), "growx, wrap");
    panel.add(new JLabel("Offset:"));
    panel.add(offsetSpinner, "width pref*0.7!, split 2, sgy spinners");
    panel.add(offsetUnit, "sgy spinners");
    return panel;
  }

  private void updateEnabledState() {
    // Only LIMITED enables the count; UNLIMITED disables both the label and the spinner.
    boolean b = timerTypeGroup.isSelected(TimerType.LIMITED);
    countLabel.setEnabled(b);
    countSpinner.setEnabled(b);
  }
}
