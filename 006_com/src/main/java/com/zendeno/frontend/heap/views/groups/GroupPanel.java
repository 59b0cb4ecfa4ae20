/*
 * White panel with an "Object groups:" caption above a GroupList that grows to fill the remaining
 * space. show loads a group collection into the list and can run a view action on it, which also
 * selects the first row. refresh selects the row that matches the host's current object set.
 */
package com.zendeno.frontend.heap.views.groups;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.views.actions.ViewModel;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class GroupPanel extends JPanel
{
	private GroupList table;
	
	private HeapWalkerView host;
	
	public GroupPanel(HeapWalkerView host)
	{
		this.host = host;
		// The table must exist before layoutComponents adds it.
		this.createTable();
		this.layoutComponents();
		this.setupListeners();
	}
	

	private void createTable()
	{
		this.table = new GroupList(host);
	}
	
	private void layoutComponents()
	{
		
		this.setBackground(Color.WHITE);
		
		// One growing column and two rows: the caption row at its natural height and the table row
		// taking the rest.
		this.setLayout(new MigLayout(SwingUtils.mediumInsetsSpec(Edge.CENTER) + ", wrap", "[grow]", "[][grow]"));
		this.add(new JLabel("Object groups:"));
		this.add(table, "grow");
	}
	
	private void setupListeners()
	{
	}
	
	public void show(HeapDumpSetCollection groups, ViewModel action)
	{
		table.setDataSet(groups);
		table.getDataModel().updateRows();
		// With a null action the groups are loaded but no view is shown and no row is selected.
		if (action != null)
		{
			table.runAction(action);
		}
	}
	
	public void refresh()
	{
		table.selectCurrent();
	}
}
