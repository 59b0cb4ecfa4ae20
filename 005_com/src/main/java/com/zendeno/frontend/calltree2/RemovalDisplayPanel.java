/*
 * Shows a message bar with the number of removed call tree nodes, hidden while no nodes are
 * removed. update decides visibility and refreshes the text. The panel offers either an icon
 * button wired to the restore action or a show-more link that opens a dialog listing the nodes
 * kept from the last update. A static helper turns a removal plan into an HTML list for report
 * parameters.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.export.ExportUtils;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.MessageBarPanel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree.actions.RestoreSubTreesAction;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.noderemoval.RemovedNode;
import com.zendeno.frontend.noderemoval.RemovedNodeRenderer;
import com.zendeno.frontend.noderemoval.RemovedNodesDialog;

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

public class RemovalDisplayPanel extends MessageBarPanel {
    public static final String REMOVAL_NAME = "removalDisplay";
    public static final String SHOW_MORE_NAME = "removedNodesShowMoreLink";

    private HyperlinkButton showMoreLink;
    private JButton iconButton;
    private RemovalPlan lastNodes;
    private AggregationLevel lastAccess;

    public static void addRemovedMethods(List<ItemDescriptor> params, RemovalPlan removalPlan) {
        // Adds nothing for a null or empty plan.
        if (removalPlan != null && removalPlan.getItems().size() > 0) {
            RemovedNodeRenderer renderer = new RemovedNodeRenderer();
            StringWriter writer = new StringWriter();
            PrintWriter printer = new PrintWriter(writer);
            printer.print("<ul>");
            // The renderer call needs a list argument, so an unused empty list is passed; only the
            // renderer's resulting content is exported.
            JList dummy = new JList();
            for (RemovedNode node : removalPlan.getItems()) {
                printer.print("<li>");
                // Configures the renderer for this node first, then exports what it now displays
                // between the list item tags.
                renderer.getListCellRendererComponent(dummy, node, 0, false, false);
                ExportUtils.exportTo(renderer, printer);
                printer.print("</li>");
            }
            printer.print("</ul>");
            printer.flush();
            params.add(new ItemDescriptor(CommonMessages.getString("removed.methods.parameter.label"), "removedMethods", writer.toString()).select());
        }
    }

    public RemovalDisplayPanel(RestoreSubTreesAction restoreSubTreesAction, boolean menuBarDisplay) {
        setName(REMOVAL_NAME);

        showMoreLink = new HyperlinkButton(CommonMessages.getString("show.more.link.label"), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showMoreNodes();
            }
        });
        showMoreLink.setToolTipText(CommonMessages.getString("show.removed.nodes.description"));
        showMoreLink.setName(SHOW_MORE_NAME);

        setLayout(new MigLayout("insets 0, hidemode 3"));

        add(getLabelPanel(), "pushx, grow");
        // In menu bar mode the restore button replaces the show-more link, which is then created
        // but never added.
        if (menuBarDisplay) {
            iconButton = restoreSubTreesAction.createButton(false);
            iconButton.setIcon(RestoreSubTreesAction.restoreIcon);
            add(iconButton);
        } else {
            getLabelPanel().addLink(showMoreLink);
        }

        SwingUtils.makeTransparentRecursive(this);
        // Starts hidden until update receives a non-empty plan.
        setVisible(false);
    }

    public void update(RemovalPlan nodes, AggregationLevel callTreeAccess) {
        boolean hasNodes = nodes != null && !nodes.isEmpty();
        setVisible(hasNodes);
        if (hasNodes) {
            // The label is rebuilt only when the plan or the aggregation level changes; for a plan
            // of 3 removed items the formatted text gets the argument 3.
            if (!Objects.equals(lastNodes, nodes) || lastAccess != callTreeAccess) {
                lastNodes = nodes;
                lastAccess = callTreeAccess;
                int method = nodes.getItems().size();
                getLabelPanel().setText(CommonMessages.getBoldArgumentsFormat("0.removed.nodes.label", method));
            }
        }
    }

    private void showMoreNodes() {
        // lastNodes is already set here, since the link is only visible after update stored a
        // non-empty plan; the window ancestor must be a BaseFrame for the cast.
        RemovedNodesDialog dialog = new RemovedNodesDialog((BaseFrame) SwingUtilities.getWindowAncestor(this), true);
        dialog.setItems(lastNodes.getItems());
        dialog.setVisible(true);
    }
}
