/*
 * Maintains an editable list of class-tracker selections. addSelection opens a class chooser and
 * turns the chosen filter into a class or package selection through createTrackedKey. It appends
 * that selection only when an equal one is not already listed. ClassTrackerView.recordSelection
 * also calls the static createTrackedKey, so both paths build keys the same way.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.list.editable.ItemListDialog;
import com.welneria.framework.gui.quicksearch.QuickSearchEditor;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.frontend.ui.views.ViewContext.SelectionKind;
import com.zendeno.frontend.chooser.ClassSelectorDialog;
import com.zendeno.view.ClassTrackerSettings;

import java.awt.Component;

import javax.swing.SwingUtilities;

public class ClassOrPackageAddDialog extends ItemListDialog<ClassTrackerSettings.Selection> {
	private ClassSelectorDialog dialog;
	private SelectionKind selectionKind;
	
	/**
	 * A filter with specs becomes a class selection, named by resolving its first spec against the
	 * class lookup of selectionKind; later specs are not read. Any other filter becomes a package
	 * selection named by filter.getName().
	 */
	public static ClassTrackerSettings.Selection createTrackedKey(ClassFilter filter, SelectionKind selectionKind) {
		ClassTrackerSettings.Selection trackedKey;
		if (filter.hasSpecs()) {
			/* single class */
			trackedKey = new ClassTrackerSettings.ClassSelection();
			trackedKey.setName(filter.getSpecs()[0].resolveName(selectionKind.getClasses()));
		} else {
			/* package tracker */
			trackedKey = new ClassTrackerSettings.PackageSelection();
			trackedKey.setName(filter.getName());
		}
		return trackedKey;
	}

	public ClassOrPackageAddDialog(Component parent, SelectionKind selectionKind) {
		super(parent);
		this.selectionKind = selectionKind;
	}

	@Override
	protected QuickSearchEditor createEditor() {
		return new ClassOrPackageEditor();
	}

	@Override
	public String getDialogTitle() {
		return "Add a class or package";
	}

	@Override
	public void addSelection() {
		// The chooser is built on first use and kept, so later calls reopen the same instance.
		if (dialog == null) {
			dialog = new ClassSelectorDialog(getParentFrame(), selectionKind);
		}
		dialog.setVisible(true);
		// A cancelled chooser leaves the list unchanged.
		if (dialog.isCancelled()) {
			return;
		}
		
		ClassTrackerSettings.Selection selection = createTrackedKey(dialog.getLayoutConstraints(), selectionKind);
		// Duplicates are detected through Selection equality, so the same class or package is
		// never listed twice.
		if (!getItems().contains(selection)) {
			addItem(selection);
		}
	}

	private StackedDialog getParentFrame() {
		// getAncestorOfClass returns null when this dialog is not inside a StackedDialog.
		return (StackedDialog) SwingUtilities.getAncestorOfClass(StackedDialog.class, this);
	}
}
