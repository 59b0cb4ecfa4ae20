/*
 * Edits a filter's package-or-class name in a text field, with a trailing button that opens the
 * package browser for a single choice and commits the picked name. attach must run first, because
 * the button reaches the browser through the stored session.
 */
package com.zendeno.frontend.filterselector;

import com.welneria.framework.gui.editor.FieldEditor;
import com.welneria.framework.gui.list.table.RowTable;
import com.jidesoft.grid.EditorContext;
import com.zendeno.frontend.session.filters.FilterSession;
import com.zendeno.frontend.selection.SelectionMode;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

public class PackageOrClassEditor extends FieldEditor
{
	public static final EditorContext PACKAGE_CONTEXT=new EditorContext("packageOrClass");

	private FilterSession session;

	@Override
	protected void attach(JTable table)
	{
		super.attach(table);
		// Assumes the owning panel's context is a FilterSession; any other context makes this cast
		// throw.
		session=(FilterSession)((RowTable)table).getOwnerPanel().getContext();
	}

	/**
	 * Left empty so that no components appear before the text field.
	 */
	@Override
	protected void addLeadingComponents(List<JComponent> components)
	{
	}

	@Override
	protected void addTrailingComponents(List<JComponent> components)
	{
		components.add(createButton((e)->
		{
			String name=getSelectedClassName();

			if (name!=null)
			{
				_textField.setText(name);
				commitEdit();
			}
		},
			"Choose class or package from class path",
			browseIcon
		));
	}

	/**
	 * Returns null when the browser is unavailable, cancelled or returns nothing. Otherwise it
	 * returns the first row's name with '/' turned into '.'. Names from the browser already carry
	 * the trailing dot, so "com.example" arrives as "com.example.".
	 */
	private String getSelectedClassName()
	{
		List<FilterRow> rows=session.getSelector().chooseFilters(SelectionMode.SINGLE);

		if (rows!=null && rows.size()>0)
		{
			FilterRow filterRow=rows.get(0);
			return filterRow.getElement().getName().replace('/','.');
		}
		else
		{
			return null;
		}
	}
}
