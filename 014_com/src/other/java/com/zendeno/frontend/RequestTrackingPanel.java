/*
 * Dialog for choosing which request tracking modes are active, with one checkable tree node per
 * AsyncBoundary value. createButtons builds the tree model and its scroll pane. computeSize lays
 * that pane out with a label and an explanatory text. Callers move the selection in with
 * setEnabledTrackingModes and read it back with getLayoutConstraints. checkTrackingEnabled
 * separately tells the user when tracking is off for a session.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.checkboxtree.DocumentTreeModel;
import com.welneria.framework.gui.checkboxtree.EditableTreeNode;
import com.welneria.framework.gui.checkboxtree.FlatCheckTree;
import com.zendeno.core.recording.AsyncBoundary;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.settings.SessionConfig;

import java.awt.Window;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

public class RequestTrackingPanel extends AbstractDialog {
    /**
     * Also returned as the dialog's help key.
     */
    public static final String REQUEST_TRACKING_KEY = "zendeno.callTree.requestTracking";

    private DocumentTreeModel treeModel;
    private FlatCheckTree tree;
    private JScrollPane scrollPane;

    public RequestTrackingPanel(Window owner) {
        super(owner);
        initialize2();
    }

    /**
     * Walks the tree depth-first and collects the mode of every checked RequestTrackingNode; other
     * nodes, such as the root, are skipped. When no node is checked, the set is built from an
     * empty list.
     */
    public EnumSet<AsyncBoundary> getLayoutConstraints() {
        List<AsyncBoundary> enabledModes = new ArrayList<>();
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treeModel.getRoot();
        Enumeration treeEnum = rootNode.depthFirstEnumeration();
        while (treeEnum.hasMoreElements()) {
            Object node = treeEnum.nextElement();
            if (node instanceof RequestTrackingNode) {
                RequestTrackingNode asyncNode = (RequestTrackingNode)node;
                if (asyncNode.isChecked())
                    enabledModes.add(asyncNode.getMode());
            }
        }
        return AsyncBoundary.enumSetOf(enabledModes);
    }

    /**
     * Checks each node whose mode is in the given set and unchecks all the others, so the tree
     * mirrors the set exactly.
     */
    public void setEnabledTrackingModes(EnumSet<AsyncBoundary> enabledModes) {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treeModel.getRoot();
        Enumeration treeEnum = rootNode.depthFirstEnumeration();
        while (treeEnum.hasMoreElements()) {
            Object node = treeEnum.nextElement();
            if (node instanceof RequestTrackingNode) {
                RequestTrackingNode asyncNode = (RequestTrackingNode)node;
                asyncNode.setChecked(enabledModes.contains(asyncNode.getMode()), false);
            }
        }
    }

    @Override
    protected String getHelpKey() {
        return REQUEST_TRACKING_KEY;
    }

    @Override
    protected String getTitle() {
        return "Request Tracking Settings";
    }

    @Override
    protected void createButtons() {
        // The model is assigned before createRootNode runs because each new node receives the
        // treeModel field. computeSize relies on the scrollPane created here.
        super.createButtons();

        treeModel = new DocumentTreeModel(null, null);
        treeModel.setRoot(createRootNode());
        tree = new FlatCheckTree(treeModel) {
            @Override
            public int getHitOffset() {
                return 0;
            }
        };
        scrollPane = new JScrollPane(tree);
    }

    private DefaultMutableTreeNode createRootNode() {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
        // Nodes follow the declaration order of AsyncBoundary and all start unchecked.
        for (AsyncBoundary mode : AsyncBoundary.values())
            rootNode.add(new RequestTrackingNode(treeModel, false, mode));
        return rootNode;
    }

    @Override
    protected JComponent computeSize() {
        // One growing column with three rows, separated by unrelated gaps: the label, then the
        // scroll pane taking the extra height, then the text.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]unrel[]unrel"));
        panel.add(new JLabel("Available request tracking modes:"));
        panel.add(scrollPane, "grow");
        panel.add(new HtmlTextPane("Request tracking connects " +
                iconToHtml(NodeIcons.callSiteIcon) + " <b>call sites</b> with " +
                iconToHtml(NodeIcons.executionSiteIcon) + " <b>execution sites</b> in multi-threaded " +
                "programming and calls between different JVMs.<br><br>" +

                "Methods that are call sites are marked in the call tree and allocation tree views. " +
                "From a call site, you can jump to all associated execution sites.<br><br>" +

                "Execution sites are shown as separate nodes. From an execution site, you can jump back " +
                "to the associated call site."), "growx");
        return panel;
    }

    private String iconToHtml(Icon icon) {
        // In test mode the icons are left out, so the text holds only words.
        return FrontendApplication.isTestMode() ? "" : SwingLafUtils.iconHtml(icon);
    }

    @Override
    protected int getBaseWidth() {
        return 550;
    }

    @Override
    protected int getBaseHeight() {
        return 450;
    }

    /**
     * Shows a message and returns false when tracking is off for the session; otherwise it returns
     * true without any dialog.
     */
    public boolean checkTrackingEnabled(SessionConfig sessionConf, Window window) {
        if (!sessionConf.isTrackingEnabled(-9)) {
            IconLoader.showMessage(window, "Request tracking disabled", "Request tracking is disabled for this session. Please enable it in the profiling settings.", 2);
            return false;
        } else
            return true;
    }

    /**
     * Tree node carrying one AsyncBoundary. Its text is the mode's string form, and its
     * description comes from getDescription.
     */
    public static class RequestTrackingNode extends EditableTreeNode {
        private AsyncBoundary mode;

        public RequestTrackingNode(DefaultTreeModel treeModel, boolean checked, AsyncBoundary mode) {
            super(treeModel, checked, mode.toString(), mode.getDescription());
            this.mode = mode;
        }

        public AsyncBoundary getMode() {
            return mode;
        }

        @Override
        public Icon getLeafIcon() {
            return null;
        }
    }
}
