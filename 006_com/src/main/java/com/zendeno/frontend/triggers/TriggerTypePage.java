package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.settings.triggers.editor.SavedPage;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * First page of the trigger dialog: the trigger type. It can be chosen only while a new trigger is
 * created; an edited trigger shows its own type.
 */
public class TriggerTypePage extends SavedPage implements ListSelectionListener {
  public static final String pageId = TriggerTypePage.class.getName();

  private JList typeList;
  private WrappingTextLabel descriptionLabel;

  public TriggerTypePage(TriggerEditDialog dialog) {
    super(dialog, pageId);
  }

  private TriggerEditDialog getDialog() {
    return (TriggerEditDialog)getWizard();
  }

  public TriggerType getSelectedType() {
    return (TriggerType)typeList.getSelectedValue();
  }

  @Override
  protected String getHeading() {
    return "Choose the trigger type";
  }

  @Override
  public String createTitleLabel() {
    return "Trigger type";
  }

  @Override
  protected void initialize() {
    super.initialize();
    typeList = new JList(TriggerType.values());
    typeList.setName("triggerType");
    typeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    descriptionLabel = new WrappingTextLabel();
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    typeList.addListSelectionListener(this);
  }

  @Override
  public void onInit() {
    super.onInit();
    Trigger trigger = getDialog().getTrigger();
    if (trigger == null) {
      typeList.setEnabled(true);
      if (typeList.getSelectedIndex() < 0) {
        typeList.setSelectedIndex(0);
      }
    } else {
      // The type of an existing trigger cannot change.
      typeList.setSelectedValue(TriggerType.findByTrigger(trigger), true);
      typeList.setEnabled(false);
    }
    updateDescription();
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    updateDescription();
  }

  private void updateDescription() {
    TriggerType type = getSelectedType();
    descriptionLabel.setText(type == null ? "" : type.getDescription());
  }

  @Override
  protected JPanel createContent() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow][]"));
    panel.add(new JLabel("Trigger type:"));
    panel.add(new JScrollPane(typeList), "grow");
    panel.add(descriptionLabel, "growx, wmin 0");
    return panel;
  }
}
