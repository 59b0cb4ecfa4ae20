/*
 * OK/Cancel dialog that asks whether the selected method goes to a new method invocation trigger
 * or to one picked from a list. The base class drives setup through the overridden hooks:
 * createComponents builds a radio group over the TriggerTarget values and the list, addListeners
 * registers the dialog on the radio group, and createContentPanel lays them out. Radio events
 * toggle whether the list is enabled, and validateInput rejects the existing-trigger choice when
 * no trigger is selected. Callers read the result through getTargetMode and getSelectedTrigger.
 */
package com.zendeno.frontend.tree.invocation.actions;

import com.shared.ui.swing.RadioButtonGroup;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.editors.triggers.TriggerListRenderer;
import com.zendeno.frontend.ui.tabs.OkCancelDialog;
import com.zendeno.frontend.settings.triggers.Trigger;
import com.zendeno.frontend.settings.triggers.types.MethodInvocationTrigger;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class AddToTriggerDialog extends OkCancelDialog {
   private static final String dialogKey = "zendeno.sessions.triggers.addToTriggerDialog";
   private static final int dialogWidth = 500;
   private static final int dialogHeight = 400;
   private RadioButtonGroup<TriggerTarget> targetChoice;
   private JList triggerList;
   private JScrollPane listScroll;

   public AddToTriggerDialog(SessionFrame owner) {
      super(owner, "Select target trigger");
   }

   public TriggerTarget getTargetMode() {
      return this.targetChoice.getSelectedValue();
   }

   public MethodInvocationTrigger getSelectedTrigger() {
      // Casts the list value; returns null when nothing is selected.
      return (MethodInvocationTrigger)this.triggerList.getSelectedValue();
   }

   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      // Radio group events only update the list's enabled state; every other event goes to the
      // base dialog's handling.
      if (this.targetChoice.isSource(source)) {
         this.updateListEnabled();
      } else {
         super.actionPerformed(e);
      }

   }

   public void setTriggers(List<MethodInvocationTrigger> triggers) {
      // setModel below drops the selection, so the current one is captured first and restored if
      // an equal trigger is in the new list.
      Trigger selectedTrigger = (Trigger)this.triggerList.getSelectedValue();
      DefaultListModel model = new DefaultListModel();
      for (MethodInvocationTrigger trigger : triggers) {
         model.addElement(trigger);
      }

      this.triggerList.setModel(model);
      if (selectedTrigger != null) {
         this.triggerList.setSelectedValue(selectedTrigger, true);
      }

   }

   @Override
   protected String getSettingsKey() {
      return "zendeno.sessions.triggers.addToTriggerDialog";
   }

   @Override
   protected String getDescription() {
      return "Select the trigger for which the selected method should be intercepted:";
   }

   @Override
   protected int getPreferredWidth() {
      return 500;
   }

   @Override
   protected int getPreferredHeight() {
      return 400;
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.targetChoice = new RadioButtonGroup(TriggerTarget.values());
      this.triggerList = new JList();
      this.triggerList.setCellRenderer(new TriggerListRenderer());
      this.listScroll = new JScrollPane(this.triggerList);
      // Called once the list exists, so its enabled state matches the initial radio selection.
      this.updateListEnabled();
   }

   @Override
   protected void addListeners() {
      super.addListeners();
      this.targetChoice.addActionListener(this);
   }

   @Override
   protected JComponent createContentPanel() {
      // One column with wrap puts each component on its own row; the rows have zero gaps, and only
      // the third row, holding the list, grows and fills.
      JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[]0[]0[grow, fill]"));
      panel.add(this.targetChoice.getButton(TriggerTarget.NEW));
      panel.add(this.targetChoice.getButton(TriggerTarget.EXISTING));
      panel.add(this.listScroll, "grow, gapbefore" + this.indent);
      return panel;
   }

   private void updateListEnabled() {
      this.triggerList.setEnabled(this.targetChoice.isSelected(TriggerTarget.EXISTING));
   }

   @Override
   protected boolean validateInput() {
      // The focus request sends the user back to the list to pick a trigger.
      if (this.getTargetMode() == TriggerTarget.EXISTING && this.getSelectedTrigger() == null) {
         FrontendApplication.showMessage(this.getDialogWindow(), "Please select an existing method invocation trigger.", 2);
         this.triggerList.requestFocus();
         return false;
      } else {
         return true;
      }
   }
}
