/*
 * Dialog that lists call sites so the user can pick one. setSites wraps each site in a
 * SiteEntryModel, which ExecutionSiteRenderer draws, fills the header, and disables OK until a row
 * is selected. A double click on a row accepts the dialog, and getSelectedSite returns the chosen
 * row's CallSite.
 */
package com.zendeno.frontend.calltree;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.CallSite;
import com.welneria.framework.gui.AbstractDialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class SiteChooser extends AbstractDialog
{
	private AbstractTreeView context;
	private JList siteList;
	private JScrollPane listScroll;
	private StyledLabel summaryLabel;

	public SiteChooser(AbstractTreeView context)
	{
		super(context.getWindow().getDialogOwner());
		this.context = context;
		initialize2();
	}

	@Override
	protected String getSettingsKey()
	{
		return "zendeno.views.cpu.requestTracking";
	}

	@Override
	protected String getDialogTitle()
	{
		return "Choose Execution Site";
	}

	@Override
	protected int getDefaultWidth()
	{
		return 500;
	}

	@Override
	protected int getDefaultHeight()
	{
		return 500;
	}

	@Override
	protected void createComponents()
	{
		super.createComponents();

		summaryLabel = new StyledLabel(" ");
		siteList = new JList();
		siteList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		siteList.setCellRenderer(new ExecutionSiteRenderer(context));
		siteList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
					// The double click counts only when the point lies inside the selected row's
					// bounds, so double-clicking below the last row accepts nothing.
					int index = siteList.getSelectedIndex();
					if (e.getClickCount() == 2 && siteList.getCellBounds(index, index).contains(e.getPoint()))
						acceptSelection();
			}
		});

		siteList.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// OK is enabled exactly while a value is selected.
				getOkButton().setEnabled(siteList.getSelectedValue() != null);
			}
		});
		listScroll = new JScrollPane(siteList);
	}

	@Override
	protected JComponent createContent()
	{
		// One growing column; the second row grows, so the list takes the height left under the
		// label.
		JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
		result.add(summaryLabel);
		result.add(listScroll, "grow");
		return result;
	}

	public void setSites(List<CallSite> callSites)
	{
		DefaultListModel listModel = new DefaultListModel();
		for (CallSite site : callSites)
		{
			listModel.addElement(new SiteEntryModel(site, context));
		}
		siteList.setModel(listModel);
		// With 3 sites this gives "Found {3:b} execution sites:", where {3:b} is
		// StyledLabelBuilder markup for bold 3. With 1 or 0 sites the word stays singular.
		StyledLabelBuilder.setStyledText(summaryLabel, "Found {" + callSites.size() + ":b} execution site" + (callSites.size() > 1 ? "s" : "") + ":");
		// The new model has no selection, so OK starts disabled.
		getOkButton().setEnabled(false);
	}

	public CallSite getSelectedSite()
	{
		// Requires a selected row; with none, getSelectedValue is null and getCallSite throws.
		return ((SiteEntryModel) siteList.getSelectedValue()).getCallSite();
	}
}
