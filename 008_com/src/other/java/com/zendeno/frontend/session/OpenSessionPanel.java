/*
 * Shows the stored session configurations in a SessionListPanel and connects that list to the
 * owning dialog. The list is refilled from ConfigManager each time the dialog is shown, and when
 * the dialog hides, the list stores any sessions that were added or removed. Editing opens the
 * shared SessionSettingsDialog for the visible window. Starting a session from the list is sent to
 * the listener as an action event whose source is this panel.
 */
package com.zendeno.frontend.session;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.FilterSettings;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class OpenSessionPanel extends ListPanelBase
{
  private static final String openDialogKey = "zendeno.sessions.openDialog";

  private SessionListPanel sessionList;

  public OpenSessionPanel(BaseWindow window, ActionListener listener)
  {
    super(window, listener);

    createSessionList();

    layoutComponents();

    // Actions start disabled because nothing is selected yet.
    setActionsEnabled(false);
  }

  /**
   * Prepares for the dialog to be shown.
   */
  @Override
  public void onDialogShown()
  {
    super.onDialogShown();

    sessionList.setItems(ConfigManager.getInstance().getSessions());
  }

  public void onDialogHidden()
  {
    sessionList.reloadIfPending();
  }

  public FilterSettings getSelectedSession()
  {
    return sessionList.getSelectedSession();
  }

  public void selectSession(FilterSettings session)
  {
    sessionList.select(session);
    sessionList.refreshView();
  }

  public boolean editSessionSettings(FilterSettings session)
  {
    // Use the owner window if the window of this panel is not visible.
    Window window = SwingUtilities.getWindowAncestor(this);
    if (!window.isVisible())
      window = window.getOwner();

    SessionSettingsDialog dialog = SessionSettingsDialog.forWindow(window, getWindow());
    dialog.setSession(session);
    dialog.setVisible(true);

    // Only a confirmed edit leads to the config save and view refresh in refreshAfterClose, and a
    // cancelled edit returns false without saving.
    boolean ok = !dialog.wasCancelled();

    if (ok)
      dialog.refreshAfterClose();

    return ok;
  }

  @Override
  protected boolean canOpen()
  {
    // The null check covers calls made before createSessionList has assigned the list.
    return sessionList != null && sessionList.getSelectedSession() != null;
  }

  private void createSessionList()
  {
    sessionList = new SessionListPanel(this);
  }

  private void layoutComponents()
  {
    setLayout(new MigLayout("wrap", "[grow]", "[][grow]"));

    add(new JLabel("Available session configurations:"));
    add(sessionList, "grow");

    GuiHelper.enableHelp(this, openDialogKey);
  }

  /**
   * Sends an action event from this panel to the listener.
   */
  void triggerStart()
  {
    // Listeners such as OpenSessionDialog recognise this request because the event source is this
    // panel; the id 0 and the null command carry nothing.
    getListener().actionPerformed(new ActionEvent(this, 0, null));
  }
}
