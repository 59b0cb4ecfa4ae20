/*
 * Provides the settings page for the automatic update-check schedule. The schedule is read from
 * and written to install4j's UpdateScheduleRegistry, not to ConfigRegistry. A check-now button
 * runs an update check immediately, without waiting for apply.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.SettingsPage;
import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;
import com.zendeno.frontend.action.update.CheckForUpdateAction;
import com.zendeno.frontend.tags.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class UpdateSettingsPanel
  extends SettingsPage
  implements ActionListener
{
  private JComboBox<UpdateSchedule> updateScheduleBox;
  private JButton checkNowButton;
  
  public UpdateSettingsPanel(SettingsDialog owner)
  {
    super(owner);
    
    initialize();
  }
  
  private void initialize()
  {
    createWidgets();
    layoutComponents();
    addListeners();
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    if (event.getSource() == checkNowButton) {
      runUpdateCheck();
    }
  }
  
  @Override
  public void readSettings()
  {
    // Both an exception and a null result fall back to NEVER, so the combo box always ends up with
    // one of the UpdateSchedule values selected.
    UpdateSchedule updateSchedule = null;
    try
    {
      updateSchedule = UpdateScheduleRegistry.getUpdateSchedule();
    }
    catch (Exception ignored) {}
    if (updateSchedule == null) {
      updateSchedule = UpdateSchedule.NEVER;
    }
    updateScheduleBox.setSelectedItem(updateSchedule);
  }
  
  @Override
  public boolean applySettings()
  {
    // The selected schedule is written straight to the registry; this page never rejects an apply.
    UpdateScheduleRegistry.setUpdateSchedule((UpdateSchedule)updateScheduleBox.getSelectedItem());
    return true;
  }
  
  private void createWidgets()
  {
    // Every UpdateSchedule constant is offered, in declaration order.
    updateScheduleBox = new JComboBox<>(UpdateSchedule.values());
    checkNowButton = new JButton(Messages.get("check.now.action"));
  }
  
  private void addListeners()
  {
    checkNowButton.addActionListener(this);
  }
  
  private void layoutComponents()
  {
    // Three rows separated by paragraph gaps; the label and combo box share the middle row through
    // "split".
    setLayout(new MigLayout("wrap", "[grow]", "[]para[]para[]"));
    add(new MultiLineLabel(Messages.getText("automatic.update.check", "ZendeNo can check for updated versions of itself automatically. The check will be performed in the background and you will only be notified if a new version is available.")), "spanx, growx");
    
    add(new JLabel(Messages.get("check.for.updates.label")), "split");
    add(updateScheduleBox, "wrap");
    add(checkNowButton);
  }
  
  private void runUpdateCheck()
  {
    // Reuses CheckForUpdateAction by calling its actionPerformed directly with a synthetic event
    // that has this panel as source, id 0 and no command, owned by the settings window.
    new CheckForUpdateAction(getOwnerWindow()).actionPerformed(new ActionEvent(this, 0, null));
  }
}
