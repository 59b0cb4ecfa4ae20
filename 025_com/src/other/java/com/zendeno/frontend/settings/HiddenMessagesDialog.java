/*
 * Shows an OK/Cancel dialog that lists the warning messages that are currently disabled, each with
 * a checkbox. Each time it becomes visible, the list is rebuilt from the settings in
 * ConfigRegistry. On OK, the checked messages are enabled again and the configuration is saved.
 * doOk uses the model built by the most recent show.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.AppWindow;
import com.welneria.framework.gui.HelpHintLabel;
import com.welneria.framework.gui.ListScrollPane;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.list.CheckedListModel;
import com.install4j.runtime.alert.AlertOptionPane;
import com.jidesoft.swing.CheckBoxList;
import com.zendeno.config.ConfigRegistry;
import com.zendeno.config.model.WarningMessage;
import com.zendeno.frontend.tags.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HiddenMessagesDialog
  extends OkCancelDialog
{
  private CheckBoxList messageList;
  private ListScrollPane messageListHelper;
  /**
   * Replaced with a fresh model on every setVisible(true), so checks from an earlier showing are
   * discarded.
   */
  private CheckedListModel<WarningMessage> messageListModel;
  
  public HiddenMessagesDialog(AppWindow owner)
  {
    super(owner);
    
    initDialog();
  }
  
  @Override
  protected String getDialogTitle()
  {
    return Messages.get("show.hidden.messages.title");
  }
  
  @Override
  protected void createComponents()
  {
    super.createComponents();
    
    messageList = new CheckBoxList();
    messageListHelper = new ListScrollPane(messageList);
  }
  
  @Override
  protected JComponent createMainPanel()
  {
    JPanel northPanel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
    
    northPanel.add(new JLabel(Messages.get("show.hidden.messages.label")), "split 2");
    // The hint is filled in with the same "don't show again" label that AlertOptionPane displays,
    // so it names the checkbox the user actually saw; the fallback pattern supplies the {0} slot
    // for it.
    northPanel.add(new HelpHintLabel(Messages.getPattern("hidden.messages.description", "Warning messages can be disabled by clicking the <tt>{0}</tt> checkbox in the warning dialog.<p>To enable these warning messages again, select them below and exit the dialog with the OK button.</p>").format(AlertOptionPane.getDontShowAgainMessage()), new JComponent[] { messageListHelper }));
    
    northPanel.add(messageListHelper, "grow");
    
    return northPanel;
  }
  
  @Override
  protected int getDefaultWidth()
  {
    return 400;
  }
  
  @Override
  protected int getDefaultHeight()
  {
    return 300;
  }
  
  @Override
  protected void doOk()
  {
    // Unchecked messages are left disabled; only the checked ones change.
    super.doOk();
    // Re-enable every message that was checked in the list
    Iterator iterator = messageListModel.getCheckedItems().iterator();
    while (iterator.hasNext())
    {
      WarningMessage message = (WarningMessage)iterator.next();
      message.setEnabled(true);
    }
    // The whole configuration is saved on OK, even when nothing was checked.
    ConfigRegistry.getInstance().save();
  }
  
  @Override
  public void setVisible(boolean visible)
  {
    // Reloading only when shown means hiding the dialog keeps the current model untouched.
    if (visible) {
      loadHiddenMessages();
    }
    super.setVisible(visible);
  }
  
  private void loadHiddenMessages()
  {
    List<WarningMessage> hiddenMessages = new ArrayList();
    Iterator iterator = ConfigRegistry.getInstance().getGeneralSettings().getWarningMessages().values().iterator();
    while (iterator.hasNext())
    {
      WarningMessage message = (WarningMessage)iterator.next();
      if (!message.isEnabled()) {
        hiddenMessages.add(message);
      }
    }
    messageListModel = new CheckedListModel<>(hiddenMessages, messageList);
    messageList.setModel(messageListModel);
  }
}
