/*
 * Lets the user edit all recording profiles on separate instances, then save or discard them.
 * setVisible(true) builds a new instance for each stored profile, fills the list and selects any
 * profile handed in earlier through setPendingProfile. initialize stops editing, stores the list's
 * values in the settings store, saves asynchronously and refreshes the session frame's event
 * panel. cancelAndHide asks before discarding once the list has reported a change through
 * getLayoutConstraints.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.YesNo;
import com.google.common.collect.Lists;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.RecordingProfile;

import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Popup dialog for configuring recording profiles.
 */
public class RecordingProfilesDialog extends AbstractDialog {

   private static final String HELP_KEY = "zendeno.recording";
   private RecordingProfileList profileList;
   /**
    * Set through getLayoutConstraints when the list reports a change, and reset each time the
    * dialog is shown.
    */
   private boolean changed;
   private SessionFrame frame;
   /**
    * Profile to preselect on the next show. It is swapped for its new instance and cleared after
    * use.
    */
   private RecordingProfile pendingProfile;

   public RecordingProfilesDialog(SessionFrame window) {
      this(window.getWindow(), window);
   }

   public RecordingProfilesDialog(Window parent, SessionFrame frame) {
      super(parent);
      this.frame = frame;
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
   protected String getDialogTitle() {
      return "Configure Recording Profiles";
   }

   @Override
   protected JComponent computeSize() {
      profileList = new RecordingProfileList(this);
      JPanel content = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
      content.add(new JLabel("Configured recording profiles:"));
      content.add(profileList, "grow");
      return content;
   }

   @Override
   protected void initialize() {
      // Finishes any cell edit still in progress so that its value is included in getValues.
      profileList.stopEditing();
      ProfilerConfig config = ProfilerConfig.getInstance();
      config.getSettingsStore().setRecordingProfiles(profileList.getValues());
      config.saveAsync();
      frame.getEventPanel().refreshView();

      super.initialize();
   }

   @Override
   protected void cancelAndHide() {
      profileList.stopEditing();
      // An unchanged dialog closes without asking. Answering NO keeps the dialog open.
      if (changed) {
         if (IconLoader.showYesNo(this, "Confirm cancel",
                 "Discard all changes to recording profiles?", YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE) == YesNo.NO) {
            return;
         }
      }
      super.cancelAndHide();
   }

   public void getLayoutConstraints() {
      changed = true;
   }

   @Override
   public void setVisible(boolean visible) {
      if (visible) {
         List<RecordingProfile> profiles = ProfilerConfig.getInstance().getSettingsStore().getRecordingProfiles();

         // edit copies so that cancelling discards all changes
         List<RecordingProfile> transientProfiles = Lists.newArrayList();
         for (RecordingProfile persistentProfile : profiles) {
            RecordingProfile transientProfile = new RecordingProfile();
            transientProfile.setSettings(persistentProfile.getSettings());
            transientProfiles.add(transientProfile);
            // pendingProfile is matched by identity and redirected to the new instance, so the
            // selection falls on an item that is actually in the list.
            if (pendingProfile == persistentProfile) {
               pendingProfile = transientProfile;
            }
         }
         
         profileList.setItems(transientProfiles);
         profileList.scrollRectToVisible(SwingLafUtils.emptyRectangle);

         if (pendingProfile != null) {
            profileList.selectItem(pendingProfile);
         }

         // Cleared only after the list is filled and the pending profile is selected, so the
         // dialog opens in an unchanged state.
         changed = false;
         pendingProfile = null;
      }

      super.setVisible(visible);
   }

   public void setPendingProfile(RecordingProfile profile) {
      pendingProfile = profile;
   }

   public RecordingProfile getSelectedProfile() {
      return profileList.getSelectedValue();
   }
}
