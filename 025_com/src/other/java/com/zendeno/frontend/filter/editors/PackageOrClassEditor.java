/*
 * A table cell editor for a package or class name, with no label and one button on the right. The
 * button opens the filter tree chooser of the owning FilterSettingsPanel in single-selection mode,
 * then writes the chosen name into the text field and commits the edit.
 */
package com.zendeno.frontend.filter.editors;

import com.grid.tree.ExpandableTable;
import com.welneria.framework.gui.editor.TextFieldCellEditor;
import com.jidesoft.grid.EditorContext;
import com.zendeno.frontend.filters.FilterSettingsPanel;
import com.zendeno.frontend.selection.SelectionMode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

public class PackageOrClassEditor extends TextFieldCellEditor {
	/**
	 * Public editor context named "packageOrClass".
	 */
	public static final EditorContext packageOrClassContext = new EditorContext("packageOrClass");

	private FilterSettingsPanel filterSettings;

	@Override
	protected void configure(JTable table) {
		super.configure(table);
		// Only works in an ExpandableTable whose owner panel has a FilterSettingsPanel as its target;
		// otherwise the casts throw.
		filterSettings = (FilterSettingsPanel)((ExpandableTable)table).getOwner().getTarget();
	}

	@Override
	protected void addLeftComponents(List<JComponent> leftComponentList) {
		// we don't need a label
	}

	@Override
	protected void addRightComponents(List<JComponent> rightComponentList) {
		rightComponentList.add(createButton(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String className = getSelectedClassName();
				// A null or empty choice leaves both the text and the ongoing edit untouched.
				if (className != null) {
					_textField.setText(className);
					commitEdit();
				}
			}
		}, "Choose class or package from class path", buttonIcon));
	}

	private String getSelectedClassName() {
		List<FilterRow> filterRowList = filterSettings.getFilterTree().chooseFilters(SelectionMode.SINGLE);
		if (filterRowList != null && filterRowList.size() > 0) {
			// Only the first chosen row is used, with slashes turned into dots; for example
			// "a/b/C" becomes "a.b.C".
			return filterRowList.get(0).getFilter().getName().replace('/', '.');
		}
		return null;
	}

}
