/*
 * Indexed entry that passes the class set and id to its base and keeps a second set of selected
 * classes as given.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.ClassData;

import java.util.Set;

/**
 * The response for select class report
 */
public class SelectedClassesResponse extends IndexedEntry {
  private final Set<ClassData> selectedClasses;

  public SelectedClassesResponse(Set<ClassData> classes, Set<ClassData> selectedClasses, int id) {
    super(classes, id);
    this.selectedClasses = selectedClasses;
  }

  public Set<ClassData> getSelectedClasses() {
    return selectedClasses;
  }
}
