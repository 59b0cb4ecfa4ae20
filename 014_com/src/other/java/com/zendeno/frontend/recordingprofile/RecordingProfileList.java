/*
 * An editable table of recording profiles that uses ProfileCellRenderer for display and a
 * RecordingProfileEditor for the row being edited. Adding and renaming both prompt through
 * ProfileNameDialog. modified calls the owning dialog's getLayoutConstraints, which sets its
 * changed flag so that cancelling asks for confirmation.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.listedit.ValidatingList;
import com.zendeno.export.RecordingProfile;

import javax.swing.table.TableCellRenderer;

/**
 * A list of recording profiles.
 */
public class RecordingProfileList extends ValidatingList<RecordingProfile> {

   private RecordingProfilesDialog owner;

   public RecordingProfileList(RecordingProfilesDialog owner) {
      super(owner);
      this.owner = owner;
   }

   @Override
   protected TableCellRenderer createCellRenderer() {
      return new ProfileCellRenderer(this);
   }

   @Override
   protected RecordingProfileEditor createCellPanel(RecordingProfile value) {
      return new RecordingProfileEditor(this);
   }

   @Override
   public String getItemLabel(boolean plural) {
      return plural ? "recording profiles" : "recording profile";
   }

   @Override
   public void add() {
      // Starts from an empty name. A null result means the prompt was cancelled, and nothing is
      // added.
      String name = askProfileName("");
      if (name != null) {
         RecordingProfile profile = new RecordingProfile();
         profile.setName(name);
         addItem(profile);
         selectItem(profile);

         modified();
      }
   }

   private String askProfileName(String initialValue) {
      return ProfileNameDialog.promptName(initialValue, this, getItems(), getSelectedValue());
   }

   public void renameSelected() {
      RecordingProfile profile = getSelectedValue();
      String name = askProfileName(profile.getName());
      if (name != null) {
         profile.setName(name);
         // Renaming keeps the same profile instance and only refreshes the display, keeping the
         // selection.
         refreshKeepSelection();
      }
   }

   @Override
   public void modified() {
      owner.getLayoutConstraints();
   }
}
