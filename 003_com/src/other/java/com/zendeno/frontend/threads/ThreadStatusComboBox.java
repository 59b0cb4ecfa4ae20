/*
 * Combo box of ProbeValueScope statuses whose list depends on showAll: true lists REDUCED_VALUES,
 * false lists every value. The renderer holds the status filter and the showAll flag, and
 * setFilter and setShowAll repaint by firing a change over all rows. updateModel swaps in a new
 * model only when the flag actually changes, then restores the given selection.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.TypedComboBox;
import com.zendeno.cli.ConsoleTool;
import com.zendeno.core.filter.StatusFilter;
import com.zendeno.core.settings.probes.ProbeValueScope;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;

public class ThreadStatusComboBox extends TypedComboBox<ProbeValueScope>
{
	public static final String NAME="threadStatus";

	private ThreadStatusRenderer renderer;
	private boolean showAll;

	private static ProbeValueScope[] statusValues(boolean showAll)
	{
		return showAll?ProbeValueScope.REDUCED_VALUES:ProbeValueScope.values();
	}

	public ThreadStatusComboBox()
	{
		// Defaults to RUNNING with the full value list.
		this(ProbeValueScope.RUNNING, false);
	}

	public ProbeValueScope getStatus()
	{
		return (ProbeValueScope)getSelectedItem();
	}

	public ThreadStatusComboBox(ProbeValueScope status, boolean showAll)
	{
		super(createModel(showAll));
		this.showAll=showAll;
		renderer=new ThreadStatusRenderer();
		setRenderer(renderer);

		setSelectedItem(status);
		setName(NAME);
	}

	private static ArrayModel<ProbeValueScope> createModel(boolean showAll)
	{
		return new ArrayModel<ProbeValueScope>(statusValues(showAll));
	}

	public boolean selectStatusByName(String name)
	{
		// Null leaves the selection unchanged and counts as success; an unknown name reports a
		// console failure and returns false.
		if (name!=null)
		{
			ProbeValueScope probeValueScope=ProbeValueScope.fromName(name);
			if (probeValueScope==null)
			{
				ConsoleTool.showFailure(FrontendMessages.getMessage("thread.status.0.invalid.console", name));
				return false;
			}
			setSelectedItem(probeValueScope);
		}
		return true;
	}

	public Dimension getPreferredSize()
	{
		Dimension preferred=super.getPreferredSize();
		preferred.width+=3;
		return preferred;
	}

	public StatusFilter getFilter()
	{
		return renderer.getFilter();
	}

	public void setFilter(StatusFilter filter)
	{
		renderer.setFilter(filter);
		fireModelChanged();
	}

	public boolean isFiltered()
	{
		return renderer.isFiltered();
	}

	public void setShowAll(boolean showAll)
	{
		// Turning showAll on resets the selection to RUNNING; turning it off keeps the current
		// status.
		if (showAll)updateModel(showAll, ProbeValueScope.RUNNING);
		else updateModel(false, getStatus());
		renderer.setShowAll(showAll);
		fireModelChanged();
	}

	public ArrayModel<ProbeValueScope> getListModel()
	{
		return (ArrayModel<ProbeValueScope>)super.getModel();
	}

	public void updateModel(boolean showAll, ProbeValueScope status)
	{
		if (this.showAll!=showAll)
		{
			this.showAll=showAll;
			setModel(createModel(showAll));
			setSelectedItem(status);
		}
	}

	private void fireModelChanged()
	{
		ArrayModel<ProbeValueScope> model=getListModel();
		// On an empty model the range is 0 to -1.
		model.fireContentsChanged(this, 0, getItemCount()-1);
	}

	public ComboBoxModel getModel()
	{
		return getListModel();
	}
}
