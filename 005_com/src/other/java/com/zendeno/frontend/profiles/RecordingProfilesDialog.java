/*
 * Dialog for editing the global list of recording profiles. Showing it loads copies of the stored
 * profiles into a ProfileTable, so the table holds new objects. The stored list is replaced only
 * in applySize, which also saves asynchronously and refreshes every snapshot window's session
 * panel. cancel asks for confirmation before discarding when the modified flag is set;
 * ProfileTable sets that flag through getCredentials, and showing the dialog clears it.
 */
package com.zendeno.frontend.profiles;

import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.ProfileFilter;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RecordingProfilesDialog extends AbstractDialog {
  private static final String HELP_KEY = "zendeno.recording";
  private ProfileTable profileTable;
  private boolean modified;
  /**
   * Profile to select the next time the dialog is shown; it is cleared after use.
   */
  private ProfileFilter selectedProfile;

  public RecordingProfilesDialog(FrontendContext context) {
    this(context.getWindow());
  }

  public RecordingProfilesDialog(Window parent)  {
    super(parent);
    initialize2();
  }

  @Override
  protected int getBaseWidth() {
    return 600;
  }

  @Override
  protected int getBaseHeight() {
    return 500;
  }


  @Override
  protected String getHelpKey() {
    return HELP_KEY;
  }

  @Override
  protected String createTitle() {
    return FrontendMessages.getMessage("configure.recording.profiles.title");
  }

  @Override
  protected JComponent getScaledSavedBounds() {
    profileTable = new ProfileTable(this);
    JPanel content = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
    content.add(new JLabel(FrontendMessages.getMessage("recording.profiles.label")));
    content.add(profileTable, "grow");
    return content;
  }

  @Override
  protected void applySize() {
    // Pending cell edits are stopped first so that they are included in the items stored below.
    profileTable.stopEditing();
    ConfigManager configManager = ConfigManager.getInstance();
    configManager.getGlobalSettings().setRecordingProfiles(profileTable.getItems());
    configManager.saveAsync();
    for (FrontendContext context : FrontendApplication.getInstance().getSnapshotWindows()) {
      context.getSessionPanel().refreshRecordingProfiles();
    }
    super.applySize();
  }

  @Override
  protected void cancel() {
    profileTable.stopEditing();
    if (modified) {
      ConfirmChoice choice = Dialogs.askConfirm(this, FrontendMessages.getMessage("confirm.cancel.alert"),
                       FrontendMessages.getMessage("discard.recording.profiles.message"),
                       ConfirmChoice.YES, ConfirmChoice.NO, 3);
      // Answering NO keeps the dialog open with its edits intact; any other answer goes on to
      // cancel.
      if (choice == ConfirmChoice.NO) {
        return;
      }
    }
    super.cancel();
  }

  public void getCredentials() {
    modified = true;
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      // Matching is by identity, so setSelectedProfile must be given the very instance held in
      // global settings, and it must be called before the dialog is shown; that instance is then
      // swapped for its copy.
      List<ProfileFilter> filters = ConfigManager.getInstance().getGlobalSettings().getRecordingProfiles();
      List<ProfileFilter> clones = new ArrayList<>();
      for (ProfileFilter filter : filters) {
        ProfileFilter clone = new ProfileFilter();
        // Each profile is copied into a new ProfileFilter through saveToElement and
        // loadFromElement, so the table never edits the stored objects.
        clone.loadFromElement(filter.saveToElement());
        clones.add(clone);
        if (selectedProfile == filter) {
          selectedProfile = clone;
        }
      }
      profileTable.setItems(clones);
      profileTable.scrollRectToVisible(SwingUtils.EMPTY_RECTANGLE);
      if (selectedProfile != null) {
        profileTable.selectItem(selectedProfile);
      }
      modified = false;
      selectedProfile = null;
    }
    super.setVisible(visible);
  }

  public void setSelectedProfile(ProfileFilter selectedProfile) {
    this.selectedProfile = selectedProfile;
  }

  /**
   * Returns the table's selection, which after the dialog is shown is a copy rather than the
   * stored profile.
   */
  public ProfileFilter getSelectedProfile() {
    return (ProfileFilter) profileTable.getSelectedItem();
  }
}
