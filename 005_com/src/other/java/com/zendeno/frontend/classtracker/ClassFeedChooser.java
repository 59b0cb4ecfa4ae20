/*
 * Builds TrackerSelection items from a class filter and shows them in an editable list, where
 * onAdd asks the user for a class or package through a ClassSelectionDialog and appends the result
 * unless an equal item is already listed.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.list.SelectorList;
import com.welneria.framework.gui.quicksearch.CellRendererBase;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.frontend.classselect.ClassSelectionDialog;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.settings.ClassTrackerSettings.ClassSelection;
import com.zendeno.settings.ClassTrackerSettings.PackageSelection;
import com.zendeno.settings.ClassTrackerSettings.TrackerSelection;

import java.awt.Component;

import javax.swing.SwingUtilities;

public class ClassFeedChooser extends SelectorList<TrackerSelection> {
  private ClassSelectionDialog addDialog;

  private final ClassDescProvider model;
  private final boolean liveMode;

  /**
   * A filter with patterns becomes a ClassSelection named after its first pattern only, resolved
   * against the model; any other filter becomes a PackageSelection from its class prefix.
   * ClassFeedsPanel and ClassTrackerView also call this, so items are built the same way
   * everywhere.
   */
  public static TrackerSelection createFeed(ClassFilter selection, ClassDescProvider model) {
    TrackerSelection result;
    if (selection.hasPatterns()) {
      result = new ClassSelection();
      result.normalizePath(selection.getPatterns()[0].resolveName(model));
    }
    else {
      result = new PackageSelection();
      result.normalizePath(selection.getClassPrefix());
    }
    return result;
  }

  public ClassFeedChooser(Component parent, ClassDescProvider model, boolean liveMode) {
    super(parent);
    this.model = model;
    this.liveMode = liveMode;
  }

  @Override
  protected CellRendererBase createCellRenderer() {
    return new ClassFeedRenderer();
  }

  @Override
  public String getDescription() {
    return Messages2.getMessage("add.class.or.package.description");
  }

  @Override
  public void onAdd() {
    // The dialog is created on first use and kept, so later adds reopen the same instance.
    if (addDialog == null) {
      addDialog = new ClassSelectionDialog(getOwnerWindow(), model, liveMode);
    }
    addDialog.setVisible(true);
    if (addDialog.isCancelled()) return;

    ClassFilter filter = addDialog.getSelection();
    TrackerSelection item = createFeed(filter, model);
    // TrackerSelection equality decides what counts as a duplicate; a repeated choice is dropped
    // silently.
    if (getItems().contains(item)) return;

    addItem(item);
  }

  private BaseDialog getOwnerWindow() {
    return (BaseDialog) SwingUtilities.getAncestorOfClass(BaseDialog.class, this);
  }

}
