/*
 * Form panel with a spinner for the maximum number of recorded call traces and a check box for
 * recording calls into unprofiled classes, both exposed through plain getters and setters. The
 * target component and enabled flag given to the constructor are only handed back to the form base
 * through getTriggerComponent and isInitiallyEnabled.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.forms.base.FormPanel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class CallTraceLimitPanel extends FormPanel {
   private JComponent target;
   private boolean enabled;
   private JSpinner limitSpinner;
   private JCheckBox unprofiledCheck;

   public CallTraceLimitPanel(JComponent target, boolean enabled) {
      this.target = target;
      this.enabled = enabled;
      this.initComponents();
      this.layoutComponents();
   }

   @Override
   protected boolean isInitiallyEnabled() {
      return this.enabled;
   }

   @Override
   protected JComponent getTriggerComponent() {
      return this.target;
   }

   /**
    * The cast holds because the default model starts with an Integer and setLimit boxes an int, so
    * the value remains an Integer.
    */
   public int getLimit() {
      return (Integer)this.limitSpinner.getValue();
   }

   public void setLimit(int limit) {
      this.limitSpinner.setValue(limit);
   }

   public boolean isRecordUnprofiled() {
      return this.unprofiledCheck.isSelected();
   }

   public void setRecordUnprofiled(boolean recordUnprofiled) {
      this.unprofiledCheck.setSelected(recordUnprofiled);
   }

   private void initComponents() {
      this.limitSpinner = this.createLimitSpinner();
      this.register(this.limitSpinner);
      this.unprofiledCheck = new JCheckBox("Record calls into unprofiled classes");
      this.register(this.unprofiledCheck);
   }

   private void layoutComponents() {
      this.register(this);
      // Two columns with the second one growing; the two rows are separated by an unrelated gap.
      this.setLayout(new MigLayout("insets 0", "[][grow]", "[]unrel[]"));
      this.add(this.register(new JLabel("Maximum number of recorded call traces:")));
      this.add(this.limitSpinner, "wrap");
      this.add(this.unprofiledCheck, "spanx, split");
      this.add(this.register(new HelpLabel("By default, the call tracer ignores compact filters and only traces method calls into profiled classes. To see compact-filtered classes as well, you can select this option.", new JComponent[]{this.unprofiledCheck})));
   }

   private JSpinner createLimitSpinner() {
      SpinnerNumberModel model = new SpinnerNumberModel();
      // A minimum of 0 rejects negative limits, and no maximum is set. The step of 10000 means one
      // arrow click moves, for example, from 0 to 10000.
      model.setMinimum(0);
      model.setStepSize(10000);
      JSpinner spinner = new JSpinner(model);
      ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setColumns(7);
      return spinner;
   }
}
