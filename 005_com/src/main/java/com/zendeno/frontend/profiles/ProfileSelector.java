/*
 * Multi-select control for the probes of one category, filled from Probe2.byCategory. Each
 * selection change calls changed() on the owning RecordingOptionsPanel. The panel moves selections
 * in and out of this control as key strings through selectFromNames and collectNames.
 */
package com.zendeno.frontend.profiles;

import com.welneria.framework.gui.MultiSelector;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.Probe2;
import com.zendeno.settings.ProbeCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProfileSelector extends MultiSelector {
  private ProbeCategory profileType;
  private RecordingOptionsPanel dialog;

  public ProfileSelector(ProbeCategory type, RecordingOptionsPanel dialog) {
    super(dialog);
    this.profileType = type;
    this.dialog = dialog;
    setItems((Collection<?>)Probe2.byCategory(type));
  }


  @Override
  protected void selectionChanged() {
    super.selectionChanged();
    dialog.changed();
  }

  @Override
  protected String getDisplayText(List items) {
    // With nothing selected the text is the bracketed "none" label; otherwise the items' toString
    // values are joined with ", ", for example "A, B".
    if (items.isEmpty()) {
      return "[" + FrontendMessages.getMessage("none.selection.label") + "]";
    }
    else {
      StringBuilder result = new StringBuilder();
      for (Object item : items) {
        if (result.length() > 0) {
          result.append(", ");
        }
        result.append(item);
      }
      return result.toString();
    }
  }

  protected Probe2 toProbe(Object object) {
    return (Probe2)object;
  }

  @Override
  protected String getIdentifier() {
    // The category's enum constant name serves as this selector's identifier.
    return profileType.name();
  }

  public void selectFromNames(List<String> names) {
    List probes = new ArrayList();
    for (String name : names) {
      Probe2 probe = Probe2.findByKey(name);
      // Keys that match no probe, or that match a probe of another category, are dropped, so one
      // shared key list can feed every category's selector.
      if (probe != null && probe.getCategory() == profileType) {
        probes.add(probe);
      }
    }
    setSelectedItems(probes);
  }

  public void collectNames(List<String> names) {
    for (Probe2 probe : getSelectedItems()) {
      names.add(probe.getKey());
    }
  }

  @Override
  protected Object convertItem(Object object) {
    return  toProbe(object);
  }

}
