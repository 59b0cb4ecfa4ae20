/*
 * List panel for recording profiles inside RecordingProfilesDialog. It supplies the
 * icon-and-rename cell renderer and a RecordingProfileEditor for each item. It creates a new
 * profile after prompting for a unique name, and it renames the single selected profile. Adding a
 * profile reports back to the dialog through onReload, which marks the dialog dirty.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.listedit.panels.ItemEditorPanel;
import com.welneria.framework.gui.listedit.panels.ListItemPanel;
import com.welneria.framework.gui.listedit.panels.ValidatingListPanel;
import com.welneria.framework.platform.Item;
import com.zendeno.settings.FeatureSet;

import java.util.List;

import javax.swing.table.TableCellRenderer;

public class RecordingProfileListPanel extends ValidatingListPanel {

  private RecordingProfilesDialog profilesDialog;

  public RecordingProfileListPanel(RecordingProfilesDialog profilesDialog) {
    super(profilesDialog);
    this.profilesDialog = profilesDialog;
  }

  @Override
  protected TableCellRenderer getCellRenderer() {
    return new RecordingProfileCellRenderer(this);
  }

  protected RecordingProfileEditor createEditor(FeatureSet feSettings) {
    return new RecordingProfileEditor(this);
  }

  @Override
  public String getItemLabel(boolean multiple) {
    return multiple? "recording profiles" : "recording profile";
  }

  @Override
  public void onActivate() {
    // The prompt starts empty. Only a non-null name creates a profile, which is then added,
    // selected and reported to the dialog.
    String profileName = askProfileName("");
    if (profileName != null) {
      FeatureSet newProfile = new FeatureSet();
      newProfile.setName(profileName);
      addItem(newProfile);
      selectItem(newProfile);
      onReload();
    }
  }

  private String askProfileName(String initialValue) {
    List profiles = getItems();
    // The selected profile is excluded from the clash check, so a rename may keep that profile's
    // current name.
    FeatureSet ignoredProfile = (FeatureSet)getSingleSelectedItem();
    return ProfileNameDialogs.showNameDialog(initialValue, this, profiles,
                                             ignoredProfile);
  }

  public void renameProfile() {
    FeatureSet item = (FeatureSet)getSingleSelectedItem();
    String profileName = askProfileName(item.getName());
    if (profileName != null) {
      // The FeatureSet is renamed in place and the rows are redrawn.
      item.setName(profileName);
      refreshItems();
    }
  }

  @Override
  public void onReload() {
    profilesDialog.markDirty();
  }

  /**
   * Both framework hooks, for item panels and for item editors, go to the same createEditor, so
   * every item gets a RecordingProfileEditor.
   */
  @Override
  protected ListItemPanel createItemPanel(Object item) {
    return createEditor((FeatureSet)item);
  }

  @Override
  protected ItemEditorPanel createEditor(Item item) {
    return createEditor((FeatureSet)item);
  }
}
