/*
 * Banner that reports how many call-tree nodes have been removed. Under the count it offers either
 * a root button or a "Show more" link that opens a dialog listing the nodes. A static helper
 * renders the same selection as an HTML list for export summaries. The panel stays hidden until
 * setSelection receives a non-empty selection.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.LinkLabel;
import com.welneria.framework.gui.ResourceStrings;
import com.welneria.framework.gui.StyledMessagePanel;
import com.welneria.framework.html.HtmlRenderer;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.views.calltree.tracking.actions.ButtonFactory;
import com.zendeno.frontend.removal.RemovalSelection;
import com.zendeno.frontend.removal.RemovedNode;
import com.zendeno.frontend.removal.RemovedNodeRenderer;
import com.zendeno.frontend.removal.RemovedNodesDialog;

import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class RemovedNodesPanel extends StyledMessagePanel
{
	public static final String PANEL_NAME = "removalDisplay";
	public static final String SHOW_MORE_LINK_NAME = "removedNodesShowMoreLink";

	private LinkLabel showMoreLink;
	private JButton rootButton;
	private RemovalSelection selection;
	private ProfileScope view;

	public static void addRemovedNodesEntry(List<SelectableItem> list, RemovalSelection selection)
	{
		if (selection != null && selection.getNodes().size() > 0)
		{
			// A throwaway JList is passed only because the renderer API needs one. Each node's
			// component is serialised to HTML inside an li element.
			RemovedNodeRenderer cellRenderer = new RemovedNodeRenderer();
	
			StringWriter stringWriter = new StringWriter();
			PrintWriter printer = new PrintWriter(stringWriter);
			printer.print("<ul>");
			JList list2 = new JList();
			for (RemovedNode n : selection.getNodes())
			{
				printer.print("<li>");
				cellRenderer.getListCellRendererComponent(list2, n, 0, false, false);
				HtmlRenderer.writeComponent(cellRenderer, printer);
				printer.print("</li>");
			}
			printer.print("</ul>");
			printer.flush();
			// The entry is added pre-selected, and only when there is at least one removed node.
			list.add(new SelectableItem("Removed methods", stringWriter.toString()).select());
		}
	}
	
	public RemovedNodesPanel(ButtonFactory buttonFactory, boolean forRoot)
	{
		setName(PANEL_NAME);
		showMoreLink = new LinkLabel(
				"Show more", new AbstractAction()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						showMoreNodes();
					}
				}
		);
		showMoreLink.setToolTipText("Show the removed nodes");
		showMoreLink.setName(SHOW_MORE_LINK_NAME);

		setLayout(new MigLayout("insets 0", "[grow][]", "[grow]"));
		add(getMessageLabel(), "grow");
		// forRoot chooses between the root button and the "Show more" link; the two are never both
		// shown.
		if (forRoot)
		{
			rootButton = buttonFactory.createButton(false);
			rootButton.setIcon(ButtonFactory.BUTTON_ICON);
			add(rootButton);
		}
		else
			add(showMoreLink);
		
		EditorUiUtils.applyPanelStyle(this);
		// Hidden at first, so nothing shows before the first non-empty selection arrives.
		setVisible(false);
	}

	public void setSelection(RemovalSelection selection, ProfileScope view)
	{
		boolean enabled = selection != null && !selection.isEmpty();
		setVisible(enabled);
		if (!enabled)
			return;

		// Skips work when the selection is equal by equals() and the scope is the same instance.
		// Visibility has already been updated above either way.
		if (Objects.equals(this.selection, selection) && this.view == view)
			return;
		this.selection = selection;
		this.view = view;

		int size = selection.getNodes().size();
		// Markup with a bold count and simple pluralisation: 1 gives "1 removed node" and 3 gives
		// "3 removed nodes".
		getMessageLabel().setMarkup("{" + size + ":b} removed node" + (size == 1 ? "" : "s"));
	}
	
	private void showMoreNodes()
	{
		// Uses the selection stored by setSelection. The link can only be clicked after that,
		// because the panel is hidden while there is no selection.
		RemovedNodesDialog dialog = new RemovedNodesDialog((ResourceStrings) SwingUtilities.getWindowAncestor(this), true);
		dialog.setNodes(selection.getNodes());
		dialog.setVisible(true);
	}
}
