/*
 * Form panel that asks whether the selected method goes into a new method trigger or an existing
 * one. Two radio buttons sit above a list of method invocation triggers that is enabled only for
 * the existing choice. Confirming with the existing choice is refused until a trigger is selected.
 */
package com.zendeno.frontend.views.common.calltree2.actions;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.trigger2.MethodInvocationTrigger;
import com.zendeno.trigger.Trigger;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.i.a.table.TitledFormPanel;
import com.zendeno.frontend.triggers.TriggerIconRenderer;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class AddToTriggerDialog extends TitledFormPanel {

  private static final String settingsKey = "zendeno.sessions.triggers.addToTriggerDialog";

  private static final int defaultWidth = 500, defaultHeight = 400;
  private RadioButtonGroup targetSelector;
  private JList triggerList;
  private JScrollPane listScroll;
	
	public AddToTriggerDialog(FrontendFrame p) {
		super(p, "Select target trigger");
	}
	
	public TriggerTarget getTarget2() {
	  return (TriggerTarget)targetSelector.getSelectedValue();
	}
	
	public MethodInvocationTrigger getSelectedTrigger() {
	  return (MethodInvocationTrigger)triggerList.getSelectedValue();
	}

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Radio button changes only toggle the list's enabled state; other events, such as the form's
    // buttons, go to the superclass.
    if (targetSelector.containsSource(source)) {
      updateEnabled();
    } else {
      super.actionPerformed(e);
    }
  }

  public void updateTriggerList(List triggerList) {
    // The selection is read before the model is replaced so the same trigger can be reselected in
    // the new list and scrolled into view.
    Trigger selected = (Trigger)this.triggerList.getSelectedValue();
    DefaultListModel model = new DefaultListModel();
    for (Iterator iter = triggerList.iterator(); iter.hasNext(); ) {
      model.addElement((MethodInvocationTrigger)iter.next());
    }
    this.triggerList.setModel(model);
    if (selected != null) {
      this.triggerList.setSelectedValue(selected, true);
    }
  }

  @Override
  protected String getTitle() {
    return settingsKey;
  }

  @Override
  protected String getTitleText() {
    return "Select the trigger for which the selected method should be intercepted:";
  }

  @Override
  protected int getDefaultWidth() {
    return defaultWidth;
  }

  @Override
  protected int getDefaultHeight() {
    return defaultHeight;
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    targetSelector = new RadioButtonGroup(TriggerTarget.values());
    triggerList = new JList();
    triggerList.setCellRenderer(new TriggerIconRenderer());
    listScroll = new JScrollPane(triggerList);
    // Both the radio group and the list exist at this point, so the list's initial enabled state
    // can be set.
    updateEnabled();
  }
  
  @Override
  protected void bindListeners() {
    super.bindListeners();
    targetSelector.addActionListener(this);
  }

  @Override
  protected JComponent createContent() {
    // One growing column that wraps after every component: the two radio buttons with no gap
    // between rows, then the list filling the remaining height.
    JPanel res = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[]0[]0[grow, fill]"));
    res.add(targetSelector.getButton(TriggerTarget.NEW));
    res.add(targetSelector.getButton(TriggerTarget.EXISTING));
		
    // The list is indented by the width of a radio button so it lines up under the button text.
    res.add(listScroll, "grow, gapbefore" + SwingUtils.RADIO_BUTTON_WIDTH);
    return res;
  }

  private void updateEnabled() {
    triggerList.setEnabled(targetSelector.isSelected(TriggerTarget.EXISTING));
  }

  @Override
  protected boolean isCreateAllowed() {
    // Blocks confirmation when EXISTING is chosen with no trigger selected, warns and moves focus
    // to the list; NEW always passes.
    if (getTarget2() == TriggerTarget.EXISTING && getSelectedTrigger() == null) {
      FrontendUtil.showMessage(getWindow(), "Please select an existing method invocation trigger.",
          JOptionPane.WARNING_MESSAGE);
      triggerList.requestFocus();
      return false;
    }
    return true;
  }

}
