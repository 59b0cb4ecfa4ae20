/*
 * Shows a one-line count of removed call tree nodes. Next to it is either an expand button or a
 * "Show more" link that opens a dialog listing the nodes. The panel stays hidden until update gets
 * a non-empty model, and it keeps that model so the dialog shows the same nodes. addRemovedMethods
 * separately turns the removed methods into an HTML list section for action descriptors.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.ActionButton;
import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.StyledPanelHolder;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.html.HtmlHelper;
import com.zendeno.core.recording.AggregationLevel;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.views.trees.calltree2.actions.ActionFactory;
import com.zendeno.frontend.views.trees.calltree2.removed.NodeRenderer;
import com.zendeno.frontend.views.trees.calltree2.removed.RemovedMethod;
import com.zendeno.frontend.views.trees.calltree2.removed.RemovedNodesDialog;
import com.zendeno.frontend.views.trees.calltree2.removed.TreeNodeModel;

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

public class RemovedNodesPanel extends StyledPanelHolder {
	public static final String NAME_REMOVAL_DISPLAY = "removalDisplay";
	public static final String NAME_SHOW_MORE_LINK = "removedNodesShowMoreLink";
	
	private ActionButton showMoreLink;
	private JButton expandButton;
	private TreeNodeModel currentNodes;
	private AggregationLevel site;

	/**
	 * Renders each method through NodeRenderer on a throwaway JList, because the renderer call
	 * takes a list, and writes the rendered component as HTML inside a list item. A null or empty
	 * model adds no section; otherwise the section is added already selected.
	 */
	public static void addRemovedMethods(List<ActionDescriptor> sections, TreeNodeModel nodes) {
		if (nodes != null && nodes.getNodes().size() > 0) {
			NodeRenderer renderer = new NodeRenderer();
			StringWriter buffer = new StringWriter();
			PrintWriter writer = new PrintWriter(buffer);
			writer.print("<ul>");
			JList fake = new JList();
			
			for (RemovedMethod item : nodes.getNodes()) {
				writer.print("<li>");
	            renderer.getListCellRendererComponent(fake, item, 0, false, false);
	            HtmlHelper.writeComponent(renderer, writer);
	            writer.print("</li>");
			}
			writer.print("</ul>");
			writer.flush();
			
			sections.add(new ActionDescriptor("Removed methods", buffer.toString()).select());
		}

	}

	public RemovedNodesPanel(final ActionFactory actionFactory, boolean expandable) {
		setName(NAME_REMOVAL_DISPLAY);
		
		showMoreLink = new ActionButton("Show more", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showMoreNodes();
			}
		});
		showMoreLink.setToolTipText("Show the removed nodes");
		showMoreLink.setName(NAME_SHOW_MORE_LINK);

		setLayout(new MigLayout("insets 0", "[grow][]", "[grow]"));
		add(getContent(), "grow");

		// Exactly one of the expand button and the "Show more" link is added to the panel.
		if (expandable) {
			expandButton = actionFactory.createButton(false);
			expandButton.setIcon(ActionFactory.REMOVED_ICON);
			add(expandButton);
		} else {
			add(showMoreLink);
		}
		
		// The panel starts hidden; update decides when it shows.
		SwingLafUtils.makeTransparentRecursive(this);
		setVisible(false);
	}

	/**
	 * Visibility follows every call, but the text is rebuilt only when the model differs by equals
	 * or the aggregation level differs by identity. Example: a count of 1 gives "removed node",
	 * and 3 gives "removed nodes". A null or empty model hides the panel and keeps the previous
	 * model.
	 */
	public void update(TreeNodeModel removedNodes, AggregationLevel site) {
		boolean nodesAvailable = removedNodes != null && !removedNodes.isEmpty();
		setVisible(nodesAvailable);
		
		if (nodesAvailable && (!Objects.equals(currentNodes, removedNodes) || this.site != site)) {
			currentNodes = removedNodes;
			this.site = site;
			int count = removedNodes.getNodes().size();
			getContent().setMarkupText("{" + count + ":b} removed node" + (count == 1 ? "" : "s"));
		}
	}

	/**
	 * Uses the model from the last non-empty update. The dialog is owned by the window that
	 * contains this panel.
	 */
	private void showMoreNodes() {
		RemovedNodesDialog dialog = new RemovedNodesDialog((CascadingFrame) SwingUtilities.getWindowAncestor(this), true);
		dialog.setNodes(currentNodes.getNodes());
		dialog.setVisible(true);
	}
}
