/*
 * Shows a one-line count of removed call tree nodes, with either a restore icon button or a link
 * that opens a dialog listing them. It also renders removed nodes as HTML for exported parameters.
 * The panel starts hidden. update shows it only for a non-empty set and rewrites the message only
 * when the set or the aggregation level differs from the last one it stored. showRemovedNodes
 * lists the nodes stored by that last update.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.export.HtmlExport;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.MessagePanel;
import com.welneria.framework.gui.BaseFrame;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.tree.action.RestoreRemovedSubTreesAction;
import com.zendeno.frontend.views.toolbar.calltree2.removal.RemovedNode;
import com.zendeno.frontend.views.toolbar.calltree2.removal.RemovedNodeRenderer;
import com.zendeno.frontend.views.toolbar.calltree2.removal.RemovedNodes;
import com.zendeno.frontend.views.toolbar.calltree2.removal.RemovedNodesDialog;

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

public class RemovedNodesPanel extends MessagePanel
{
    /**
     * Component names given to the panel and to the link, so both can be found by name.
     */
    public static final String REMOVAL_DISPLAY_NAME = "removalDisplay";
    public static final String SHOW_MORE_LINK_NAME = "removedNodesShowMoreLink";

    private HyperlinkButton showMoreLink;
    private JButton iconButton;
    private RemovedNodes removedNodes;
    /**
     * Kept only to detect a change in update; nothing else reads it.
     */
    private AggregationLevel displayFilter;

    /**
     * Appends one HTML parameter holding a bullet list with one item per removed node. For a null
     * or empty set nothing is appended.
     */
    public static void addParameter(List<ParameterEntry> parameters, RemovedNodes removedNodes)
    {
        if (removedNodes != null && removedNodes.getNodes().size() > 0)
        {
            RemovedNodeRenderer renderer = new RemovedNodeRenderer();

            StringWriter content = new StringWriter();
            PrintWriter writer = new PrintWriter(content);
            writer.print("<ul>");
            // A throwaway JList is passed so the renderer has a list to configure itself against;
            // the same renderer is reused for every node.
            JList list = new JList();
            for (RemovedNode removedNode : removedNodes.getNodes())
            {
                writer.print("<li>");
                // The renderer is configured for this node first, and HtmlExport then writes out
                // its current appearance, so these two calls must stay in this order.
                renderer.getListCellRendererComponent(list, removedNode, 0, false, false);
                HtmlExport.writeHtml(renderer, writer);
                writer.print("</li>");
            }
            writer.print("</ul>");
            // Flushes the PrintWriter so everything printed has reached the StringWriter before
            // its text is read.
            writer.flush();

            parameters.add(new ParameterEntry(FrontendMessages.getMessage("removed.methods.parameter.label"),
                    "removedMethods", content.toString()).markAsHtml());
        }
    }

    public RemovedNodesPanel(RestoreRemovedSubTreesAction restoreRemovedSubTreesAction, boolean asIcon)
    {
        setName(REMOVAL_DISPLAY_NAME);

        showMoreLink = new HyperlinkButton(FrontendMessages.getMessage("show.more.link.label"), new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showRemovedNodes();
            }
        });
        showMoreLink.setToolTipText(FrontendMessages.getMessage("show.removed.nodes.description"));
        showMoreLink.setName(SHOW_MORE_LINK_NAME);

        setLayout(new MigLayout("insets 0, hidemode 3"));

        add(getMessageLabel(), "pushx, grow");

        // In icon mode only the restore action's button is added. The link is never attached, so
        // the dialog cannot be opened from this panel.
        if (asIcon)
        {
            iconButton = restoreRemovedSubTreesAction.createButton(false);
            iconButton.setIcon(RestoreRemovedSubTreesAction.restoreIcon);
            add(iconButton);
        }
        else
            getMessageLabel().addLink(showMoreLink);
        // Runs after all children are added so that the button or the link is made transparent
        // too.
        SwingUtils.makeTransparentRecursive(this);

        // Stays hidden until update receives a non-empty set.
        setVisible(false);
    }

    public void update(RemovedNodes removedNodes, AggregationLevel displayFilter)
    {
        // Visibility is set on every call, while the message below is only rebuilt on a change.
        boolean visible = removedNodes != null && !removedNodes.isEmpty();
        setVisible(visible);

        if (visible)
        {
            // Objects.equals covers the first visible call, when the stored set is still null; the
            // aggregation level is compared by reference.
            if (!Objects.equals(this.removedNodes, removedNodes) || this.displayFilter != displayFilter)
            {
                this.removedNodes = removedNodes;
                this.displayFilter = displayFilter;

                int count = removedNodes.getNodes().size();
                getMessageLabel().setMessage(FrontendMessages.getBoldArgumentsFormat("0.removed.nodes.label", count));
            }
        }
    }

    private void showRemovedNodes()
    {
        // Assumes the panel sits inside a BaseFrame; the cast fails otherwise.
        RemovedNodesDialog dlg = new RemovedNodesDialog((BaseFrame) SwingUtilities.getWindowAncestor(this), true);
        // The link is reachable only while the panel is visible, which requires update to have
        // stored a non-empty set.
        dlg.setNodes(removedNodes.getNodes());
        dlg.setVisible(true);
    }
}
