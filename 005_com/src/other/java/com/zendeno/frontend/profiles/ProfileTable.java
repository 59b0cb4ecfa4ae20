/*
 * List panel of recording profiles with add, duplicate, rename and delete. Each row is drawn by
 * ProfileNameRenderer and edited in a RecordingOptionsPanel. New names come from
 * ProfileNameDialog, checked against the current items. Every added or duplicated profile goes
 * through saveProfile, which names, adds and selects it and then marks the owning dialog modified
 * via modified().
 */
package com.zendeno.frontend.profiles;

import com.welneria.framework.gui.tables.EditorPanel;
import com.welneria.framework.gui.tables.PropertyEditor;
import com.welneria.framework.gui.tables.ValidatingListPanel;
import com.welneria.framework.listener.XmlSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.ProfileFilter;

import javax.swing.table.TableCellRenderer;

public class ProfileTable extends ValidatingListPanel {
  private RecordingProfilesDialog dialog;

  public ProfileTable(RecordingProfilesDialog dialog) {
    super(dialog);
    this.dialog = dialog;
  }

  @Override
  protected TableCellRenderer createCellRenderer() {
    return new ProfileNameRenderer(this);
  }

  protected RecordingOptionsPanel createEditor(ProfileFilter filter) {
    return new RecordingOptionsPanel(this);
  }

  @Override
  protected String getAddText() {
    return FrontendMessages.getMessage("add.recording.profile.action");
  }

  @Override
  protected String getAddDescription() {
    return FrontendMessages.getMessage("add.recording.profile.description");
  }

  @Override
  protected String getDeleteMessage(int selectionSize) {
    return FrontendMessages.getMessage("delete.recording.profiles.alert", selectionSize);
  }

  @Override
  public void addNew() {
    // A null name means the prompt produced no name, so nothing is added.
    String name = askProfileName("");
    if (name != null) {
      ProfileFilter filter = new ProfileFilter();
      saveProfile(name, filter);
    }
  }

  private String askProfileName(String oldName) {
    return ProfileNameDialog.askProfileName(
        oldName,
        this,
        getItemList(),
        (ProfileFilter)getSelectedItem());
  }

  public void renameProfile() {
    // Requires a selected profile; that profile is renamed in place and the table is redrawn.
    ProfileFilter selectedProfile = (ProfileFilter) getSelectedItem();
    String name = askProfileName(selectedProfile.getName());
    if (name != null) {
      selectedProfile.setName(name);
      updateTable();
    }
  }


  @Override
  public void modified() {
    // On the dialog, getCredentials only sets its modified flag.
    dialog.getCredentials();
  }


  @Override
  protected boolean canDuplicate() {
    return true;
  }

  @Override
  protected String getDuplicateDescription() {
    return FrontendMessages.getMessage("duplicate.recording.profile.description");
  }

  @Override
  protected void duplicate() {
    ProfileFilter selectedProfile = (ProfileFilter) getFirstSelectedItem();
    // Proposes a default name built from the "copy.of.0" message and the source profile's name.
    // The copy gets a new id from ConfigManager so that it does not share the original's id.
    String name = askProfileName(FrontendMessages.getMessage("copy.of.0", selectedProfile.getName()));
    if (name != null) {
      ProfileFilter newProfile = selectedProfile.copy();
      newProfile.setId(ConfigManager.getInstance().newSessionId());
      saveProfile(name, newProfile);
    }
  }


  private void saveProfile(String profileName, ProfileFilter profile) {
    profile.setName(profileName);
    addItem(profile);
    selectItem(profile);
    modified();
  }
  @Override
  protected PropertyEditor createPropertyEditor(XmlSettings settings) {
    return createEditor((ProfileFilter)settings);
  }

  @Override
  protected EditorPanel createEditorPanel(Object object) {
    return createEditor((ProfileFilter) object);
  }

}
