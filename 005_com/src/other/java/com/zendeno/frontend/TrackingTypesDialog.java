/*
 * Lets the user pick tracking types from a check tree grouped into async tracking and remote
 * request tracking. createButtons builds the model and the tree, and createContent places them
 * under a label. The tree is expanded once and then locked, so groups never collapse. Header nodes
 * only label the groups. Selection is read and written by walking the tree for TrackingTypeNode
 * leaves. checkTrackingEnabled is a separate check that warns when a session flag is unset.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ConfirmDialog;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.tree.CheckTreeModel;
import com.welneria.framework.gui.tree.CheckTreeNode;
import com.welneria.framework.gui.tree.PopupTree;
import com.zendeno.core.calltree.request.TrackingType;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.settings.SessionConfig2;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;

import net.miginfocom.swing.MigLayout;

public class TrackingTypesDialog extends ConfirmDialog {
    public static final String requestTrackingKey = "zendeno.callTree.requestTracking";

    private CheckTreeModel treeModel;
    private PopupTree tree;
    private ScrollPane treeScroll;
    /**
     * Set at construction. Only these types get nodes, so a type left out here can never be
     * selected.
     */
    private Collection<TrackingType> trackingTypes;

    public TrackingTypesDialog(Window owner) {
        // The public constructor offers every TrackingType value.
        this(Arrays.asList(TrackingType.values()), owner);
    }

    /**
     * Subclasses may pass a subset. A group whose part of the subset is empty is left out
     * entirely.
     */
    protected TrackingTypesDialog(Collection<TrackingType> trackingTypes, Window owner) {
        super(owner);
        this.trackingTypes = trackingTypes;
        initialize();
    }

    /**
     * Walks every node depth-first and collects the types of checked leaves. Header nodes are not
     * TrackingTypeNode and are skipped. With nothing checked, toEnumSet receives an empty list.
     */
    public EnumSet<TrackingType> getSelectedTypes() {
        List<TrackingType> list = new ArrayList<>();
        for (Enumeration<?> e = ((DefaultMutableTreeNode)treeModel.getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
            Object node = e.nextElement();
            if (node instanceof TrackingTypeNode) {
                TrackingTypeNode trackingTypeNode = (TrackingTypeNode) node;
                if (trackingTypeNode.isChecked()) {
                    list.add(trackingTypeNode.getType());
                }
            }
        }
        return TrackingType.toEnumSet(list);
    }

    /**
     * Each leaf becomes checked exactly when its type is in the set. Leaves whose type is absent
     * are cleared, and set entries with no node are ignored. nodeChanged notifies the tree for
     * each leaf.
     */
    public void setSelectedTypes(EnumSet<TrackingType> types) {
        for (Enumeration<?> e = ((DefaultMutableTreeNode)treeModel.getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
            Object node = e.nextElement();
            if (node instanceof TrackingTypeNode) {
                TrackingTypeNode trackingTypeNode = (TrackingTypeNode) node;
                trackingTypeNode.setChecked(types.contains(trackingTypeNode.getType()), false);
                treeModel.nodeChanged(trackingTypeNode);
            }
        }
    }

    @Override
    protected String getHelpKey() {
        return requestTrackingKey;
    }

    @Override
    protected String createTitle() {
        return Messages2.getString("request.tracking.types.title");
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // The model must exist before createRootNode, because every node is constructed with a
        // reference to it.
        treeModel = new CheckTreeModel(null, null);
        treeModel.setRoot(createRootNode());
        tree = new PopupTree(treeModel);
        tree.setShowsRootHandles(false);
        tree.setRootVisible(false);
        // Expansion happens before the veto listener is added. In the reverse order, the listener
        // would block expandAll itself.
        TreeUtils.expandAll(tree);
        // Vetoing every expand and collapse keeps the fully expanded tree fixed. With root handles
        // hidden, there is also no toggle to click.
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                throw new ExpandVetoException(event);
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                throw new ExpandVetoException(event);
            }
        });
        treeScroll = new ScrollPane(tree);
    }

    private DefaultMutableTreeNode createRootNode() {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
        String description = Messages2.getStringOrDefault("async.tracking.description", "Async tracking connects call stacks in multi-threaded " +
                "programming models.<p>If enabled, the <b>\"Inline async execution\"</b> call " +
                "tree analysis can calculate call trees and hot spots that show unbroken call " +
                "stacks across thread boundaries.</p><p>Tracking information is only shown if " +
                "there are calls to methods of profiled classes before and after the async call.</p>");
        // Types with filterByRemote false form the async group. Those with true form the request
        // tracking group below.
        addTypeGroup(Messages2.getString("async.tracking.node"), description, TrackingType.filterByRemote(trackingTypes, false), rootNode);
        // The two placeholders receive the call-site and execution-site icons as HTML, so the
        // description shows them inline.
        description = Messages2.getFormat("request.tracking.description", "Remote request tracking connects {0,comment:inserted icon} <b>call sites</b> with " +
                "{1,comment:inserted icon} <b>execution sites</b> in calls between different " +
                "JVMs that are profiled by ZendeNo." +
                "<p>Methods that are call sites are marked in the call tree and " +
                "allocation tree views. From a call site, you can jump to all associated execution sites.</p>" +
                "<p>Execution sites are shown as separate nodes. From an execution site, you can " +
                "jump back to the associated call site.</p>").format(iconToText(NodeIcons.callSiteIcon), iconToText(NodeIcons.executionSiteIcon));
        addTypeGroup(Messages2.getString("request.tracking.node"), description, TrackingType.filterByRemote(trackingTypes, true), rootNode);
        return rootNode;
    }

    /**
     * Adds a non-checkable header node with one TrackingTypeNode child per type, or adds nothing
     * when the collection is empty. The header shows no open or closed icon and reports itself as
     * a header.
     */
    private void addTypeGroup(String node, String description, Collection<TrackingType> remoteTypes, DefaultMutableTreeNode rootNode) {
        if (!remoteTypes.isEmpty()) {
            CheckTreeNode node1 = new CheckTreeNode(treeModel, false, node, description) {
                @Override
                public boolean isCheckable() {
                    return false;
                }

                @Override
                public Icon getOpenIcon() {
                    return null;
                }

                @Override
                public Icon getClosedIcon() {
                    return null;
                }

                @Override
                public boolean isHeader() {
                    return true;
                }
            };
            rootNode.add(node1);
            for (TrackingType remoteType : remoteTypes) {
                node1.add(new TrackingTypeNode(treeModel, false, remoteType));
            }
        }
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel(getLabelText()));
        panel.add(treeScroll, "grow");
        return panel;
    }

    /**
     * Subclasses can override this to change the text shown above the tree.
     */
    protected String getLabelText() {
        return Messages2.getString("available.tracking.types.label");
    }

    /**
     * In test mode the icon becomes an empty string, so descriptions carry no icon HTML.
     */
    private String iconToText(Icon icon) {
        return FrontendApplication.isTestMode() ? "" : SwingUtils.iconToHtml(icon);
    }

    @Override
    protected int getBaseWidth() {
        return 500;
    }

    @Override
    protected int getBaseHeight() {
        return 400;
    }

    /**
     * Does not touch the tree. It shows a message and returns false when isFlagSet(-9) is false
     * for the session, and returns true otherwise.
     */
    public boolean checkTrackingEnabled(SessionConfig2 sessionConf, Window owner) {
        if (!sessionConf.isFlagSet(-9)) {
            Dialogs.showMessage(owner, Messages2.getString("tracking.disabled.alert"), Messages2.getString("tracking.disabled.message"), 2);
            return false;
        }
        return true;
    }

    @Override
    public void setVisible(boolean b) {
        if (!b) {
            // Ends any cell edit still in progress before the dialog hides, so the tree is not
            // left in editing state.
            tree.stopEditing();
        }
        super.setVisible(b);
    }

    /**
     * A leaf bound to one TrackingType. The label comes from the type's toString, the description
     * comes from getDescription, and no leaf icon is drawn.
     */
    public static class TrackingTypeNode extends CheckTreeNode {
        private TrackingType type;

        public TrackingTypeNode(DefaultTreeModel treeModel, boolean asDefault, TrackingType type) {
            super(treeModel, asDefault, type.toString(), type.getDescription());
            this.type = type;
        }

        public TrackingType getType() {
            return type;
        }

        @Override
        public Icon getLeafIcon() {
            return null;
        }
    }
}
