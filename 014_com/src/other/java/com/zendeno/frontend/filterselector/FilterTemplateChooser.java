/*
 * A selection dialog over named filter templates that supplies only its item labels and icon;
 * opening, saving and list editing come from SelectionDialog. FilterSelectorPanel builds one
 * instance and reuses it.
 */
package com.zendeno.frontend.filterselector;

import com.welneria.framework.selection.SelectionDialog;
import com.welneria.framework.gui.StackedDialog;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.filter.NamedFilterList;

import javax.swing.Icon;

public class FilterTemplateChooser extends SelectionDialog<NamedFilterList>
{
	public FilterTemplateChooser(StackedDialog settings)
	{
		super(settings);
	}

	@Override
	protected String getItemLabel(boolean plural)
	{
		return plural?"filter templates":"filter template";
	}

	@Override
	protected Icon getIcon()
	{
		return SessionSettingsDialog.FILTERS_ICON;
	}
}
