/*
 * Dialog that lists every request tracking Mode as a checkable tree node and converts between the
 * checked nodes and an EnumSet of modes. The tree is built in createComponents and shown in
 * createContent above an HTML explanation of call sites and execution sites. checkTrackingEnabled
 * separately warns the user when the filter settings have request tracking switched off.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.tracking.Mode;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;
import com.zendeno.model.FilterSettings;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.AbstractDialog;
import com.sylanex.base.widgets.UrlIcon;
import com.sylanex.base.widgets.tree.Tree;
import com.sylanex.base.widgets.tree.TreeNodeBase;
import com.sylanex.base.widgets.tree.TreeView;

import java.awt.Window;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

public class RequestTrackingSettings extends AbstractDialog {

    /**
     * Returned by getSettingsKey to the base dialog.
     */
    public static final String requestTrackingKey="zendeno.views.cpu.requestTracking";
    /**
     * Tree node carrying one Mode; its label is the mode's toString and its icon name comes from
     * the mode.
     */
    public static class TrackingModeNode extends TreeNodeBase {

        private Mode mode;

        public TrackingModeNode(DefaultTreeModel tree, boolean selected, Mode mode) {
            super(tree, selected, mode.toString(), mode.getIconName());
            this.mode=mode;
        }

        public Mode getMode() {
            return mode;
        }

        @Override
        public Icon getIcon() {
            return null;
        }
    }

    private Tree tree;
    private TreeView treeView;
    private JScrollPane scrollPane;

    public RequestTrackingSettings(BaseFrame parent) {
        super(parent);
        initialize2();
    }

    public RequestTrackingSettings(BaseDialog parent) {
        super(parent);
        initialize2();
    }

    @SuppressWarnings("unchecked")
    public EnumSet<Mode> getSelectedModes() {
        List<Mode> selectedModes=new ArrayList<Mode>();
        DefaultMutableTreeNode root=(DefaultMutableTreeNode)tree.getRoot();
        Enumeration treeEnumeration=root.depthFirstEnumeration();
        while (treeEnumeration.hasMoreElements()) {
            Object o=treeEnumeration.nextElement();
            if (o instanceof TrackingModeNode) {
                TrackingModeNode modeNode=(TrackingModeNode)o;
                if (modeNode.isSelected()) {
                    selectedModes.add(modeNode.getMode());
                }
            }
        }
        return Mode.toEnumSet(selectedModes);
    }
    
    @SuppressWarnings("unchecked")
	public void setSelectedModes(EnumSet<Mode> modes) {
        DefaultMutableTreeNode root=(DefaultMutableTreeNode)tree.getRoot();
        Enumeration treeEnumeration=root.depthFirstEnumeration();
        while (treeEnumeration.hasMoreElements()) {
            Object o=treeEnumeration.nextElement();
            if (o instanceof TrackingModeNode) {
                TrackingModeNode modeNode=(TrackingModeNode)o;
                modeNode.setSelected(modes.contains(modeNode.getMode()), false);
            }
        }
    }

    @Override
    protected String getSettingsKey() {
        return requestTrackingKey;
    }

    @Override
    protected String getTitleText() {
        return "Request Tracking Settings";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The tree must exist before createRootNode runs, because each node is built with this
        // tree.
        tree=new Tree(null, null);
        tree.setRoot(createRootNode());
        // A zero header height hides the tree view's header row.
        treeView=new TreeView(tree) {
            @Override
            public int getHeaderHeight() {
                return 0;
            }
        };
        scrollPane=new JScrollPane(treeView);
    }


    private DefaultMutableTreeNode createRootNode() {
        // One unchecked node per Mode value, in declaration order, under an unnamed root.
        DefaultMutableTreeNode root=new DefaultMutableTreeNode();
        Mode[] modes=Mode.values();
        for (Mode mode : modes) {
            root.add(new TrackingModeNode(tree, false, mode));
        }
        return root;
    }

    @Override
    protected JComponent createContent() {
        // A single column that fills the width. The rows are the label, the growing tree and the
        // HTML text, with unrelated-size gaps around the text. This method uses scrollPane, so
        // createComponents must have run first.
        JPanel content=new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]unrel[]unrel"));
        content.add(new JLabel("Available request tracking modes:"));
        content.add(scrollPane, "grow");
        String callSiteMessage="Request tracking connects "+imageTag(CallTreeIcons.CALL_SITE)+" <b>call sites</b> with "+
                imageTag(CallTreeIcons.EXECUTION_SITE)+" <b>execution sites</b> in multi-threaded "+
                "programming.<br><br>"+
                "Methods that are call sites are marked in the call tree and allocation tree views. From a call site, you can jump to all "+
                "associated execution sites.<br><br>"+
                "Execution sites are shown as separate nodes. From an execution site, you can jump back to the "+
                "associated call site.";
        content.add(new HtmlPane(callSiteMessage), "growx");
        return content;
    }


    private String imageTag(Icon icon) {
        // Test mode leaves images out. Otherwise the icon must be a UrlIcon, or the cast throws
        // ClassCastException.
        return FrontendApplication.isTestMode() ? "" : "<img src=\""+((UrlIcon)icon).getUrl().toString()+"\">";
    }



    @Override
    protected int getPreferredWidth() {
        return 550;
    }

    @Override
    protected int getPreferredHeight() {
        return 400;
    }

    public boolean checkTrackingEnabled(FilterSettings filterSettings, Window owner) {
        // Shows a warning on the owner window and returns false when the checked flag is not set
        // in the filter settings; returns true otherwise.
        if (!filterSettings.isFlagSet(-9)) {
            GuiHelper.showMessage(owner, "Request tracking is disabled for this session. "+
                    "Please enable it in the profiling settings.", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }
}
