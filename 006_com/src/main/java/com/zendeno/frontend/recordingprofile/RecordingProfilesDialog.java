/*
 * Dialog that edits working copies of the stored recording profiles. Each time the dialog is
 * shown, setVisible clones every stored FeatureSet through its XML form, loads the clones into the
 * list panel and reselects the profile given to setEditedProfile. The list panel calls markDirty
 * when a profile is added. cancel writes the list back to ConfigStore, saves it and refreshes the
 * main frame's profiling menu action. confirm asks first when the dirty flag is set.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.YesNo;
import com.google.common.collect.Lists;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.FeatureSet;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RecordingProfilesDialog extends OkCancelDialog {
  private static final String PREF_KEY = "zendeno.sessions.recordingProfiles";

  private RecordingProfileListPanel profileList;

  private boolean dirty;

  private FrontendFrame mainFrame;

  private FeatureSet editedProfile;

  public RecordingProfilesDialog(FrontendFrame mainFrame) {
    super(mainFrame.getWindowHandle());
    this.mainFrame = mainFrame;
    buildDialog();
  }

  public RecordingProfilesDialog(AppDialog owner, FrontendFrame mainFrame) {
    super(owner);
    this.mainFrame = mainFrame;
    buildDialog();
  }

  @Override
  protected int getContentWidth() {
    return 600;
  }

  @Override
  protected int getContentHeight() {
    return 500;
  }

  @Override
  protected String getHelpKey() {
    return PREF_KEY;
  }

  @Override
  protected String getDialogTitle2() {
    return "Configure Recording Profiles";
  }

  @Override
  protected JComponent createContent() {
    profileList = new RecordingProfileListPanel(this);

    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
    panel.add(new JLabel("Configured recording profiles:"));
    panel.add(profileList, "grow");
    return panel;
  }

  @Override
  protected void cancel() {
    profileList.refreshEditor();

    ConfigStore configStore = ConfigStore.getInstance();
    configStore.getOptionsStore().setRecordingProfiles(profileList.getItems());
    configStore.saveDefault();

    mainFrame.getProfilingMenuAction().refresh();

    super.cancel();
  }

  @Override
  protected void confirm() {
    profileList.refreshEditor();

    // With changes pending, answering NO returns without calling super.confirm. Without changes,
    // super.confirm runs directly.
    if (dirty) {
      if (FrontendUtil.askEnumOption(getParent(),
                                     "Discard all changes to recording profiles?", YesNo.YES, YesNo.NO,
                                     JOptionPane.QUESTION_MESSAGE) == YesNo.NO) {
        return;
      }
    }

    super.confirm();
  }

  public void markDirty() {
    dirty = true;
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      // Profiles are copied through toXmlString and loadFromXml, so edits touch only the copies
      // until cancel stores the list.
      List prevProfiles = ConfigStore.getInstance().getOptionsStore().getRecordingProfiles();
      List currentProfiles = Lists.newArrayList();
      for (Object profileObj : prevProfiles) {
        FeatureSet profile = (FeatureSet)profileObj;
        FeatureSet clonedProfile = new FeatureSet();
        clonedProfile.loadFromXml(profile.toXmlString());
        currentProfiles.add(clonedProfile);
        // editedProfile holds a stored instance. Swapping it for its clone lets selectItem find it
        // in the new list.
        if (editedProfile == profile) {
          editedProfile = clonedProfile;
        }
      }
      profileList.setItems(currentProfiles);
      profileList.scrollRectToVisible(SwingUtils.EMPTY_RECTANGLE);

      if (editedProfile != null) {
        profileList.selectItem(editedProfile);
      }

      // Reset on every show, so the dirty flag starts clear and an edited profile is preselected
      // only once.
      dirty = false;
      editedProfile = null;
    }
    super.setVisible(visible);
  }

  /**
   * Takes effect at the next setVisible(true), and only for an instance from the stored profile
   * list, since only those are swapped for their clones.
   */
  public void setEditedProfile(FeatureSet editedProfile) {
    this.editedProfile = editedProfile;
  }
}
