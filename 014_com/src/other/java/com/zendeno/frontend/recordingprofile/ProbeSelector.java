/*
 * Shows the probe types of one configuration category as a multi-select list inside a recording
 * profile editor. The constructor fills it from ProbeType.listByGroup for its category.
 * selectProfiles and collectProfileNames convert between the profile's flat list of probe names
 * and the selected ProbeType items. Each selection change calls back into the owning editor, so
 * the profile is committed and its overhead is recomputed.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.SelectableList;
import com.google.common.collect.Lists;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.settings.ProbeType;

import java.util.List;

import javax.swing.JComponent;

/**
 * A list on which the probes of one category can be selected.
 */
public class ProbeSelector extends SelectableList {

   private ConfigCategory probeType;
   private RecordingProfileEditor editor;

   public ProbeSelector(ConfigCategory probeType, RecordingProfileEditor editor) {
      this.probeType = probeType;
      this.editor = editor;
      setItems(ProbeType.listByGroup(probeType));
   }

   @Override
   protected void onChanged() {
      super.onChanged();
      // Makes the editor commit the edited profile and refresh its overhead bar after each
      // selection change.
      editor.refreshCell();
   }

   @Override
   protected String formatList(List list) {
      // Summary text: an empty selection shows "[none]". Otherwise the items are joined by their
      // toString with ", ", so two probes A and B give "A, B".
      if (list.isEmpty()) {
         return "[none]";
      }

      StringBuilder sb = new StringBuilder();
      for (Object elem : list) {
         if (sb.length() > 0) {
            sb.append(", ");
         }

         sb.append(elem);
      }
      return sb.toString();
   }

   protected ProbeType toProfile(Object item) {
      return (ProbeType) item;
   }

   @Override
   protected String getIdentifier() {
      return probeType.name();
   }

   public void selectProfiles(List<String> profileNames) {
      List selectedProbes = Lists.newArrayList();
      for (String name : profileNames) {
         ProbeType probeType = ProbeType.findByName(name);
         // The same name list is offered to the selector of every category, so names unknown to
         // ProbeType or belonging to another group are skipped here.
         if (probeType != null && probeType.getGroup() == this.probeType) {
            selectedProbes.add(probeType);
         }
      }

      setSelectedItems(selectedProbes);
   }

   public void collectProfileNames(List<String> selectedProbeNames) {
      for (ProbeType probeType : getSelectedItems()) {
         selectedProbeNames.add(probeType.getName());
      }
   }

   @Override
   protected boolean isMultiSelect() {
      return true;
   }

   @Override
   protected JComponent getComponent() {
      return editor;
   }

   @Override
   protected Object toItem(Object settings) {
      return toProfile(settings);
   }
}
