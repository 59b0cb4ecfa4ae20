/*
 * OK/Cancel dialog that lists every HandoffKind as a checkable node in a flat tree. Callers preset
 * the checked kinds with setSelected and read them back as an EnumSet with getSelectedModes. Both
 * walk the whole tree depth-first and act only on RequestTrackingNode entries. The model, tree
 * view and scroll pane are built in createButtons, and createContent uses the scroll pane, so
 * createButtons must have run first. checkEnabled is separate: it tests a session probe and warns
 * when that probe is disabled.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.UrlImageIcon;
import com.welneria.framework.gui.tree.ConfigTreeModel;
import com.welneria.framework.gui.tree.FlatTree;
import com.zendeno.core.comm.command.HandoffKind;
import com.zendeno.frontend.tree.TreeIcons;
import com.zendeno.session.Session;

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

import net.miginfocom.swing.MigLayout;

public class RequestTrackingDialog extends OkCancelDialog
{
    /**
     * Public, so other code can use the same key; here it also serves as the help key.
     */
    public static final String SETTINGS_KEY = "zendeno.views.cpu.requestTracking";
    
    private ConfigTreeModel tree;
    private FlatTree treeView;
    private JScrollPane scrollPane;
    
    public RequestTrackingDialog(AppFrame parent)
    {
        super(parent);
        buildDialog();
    }
    
    public RequestTrackingDialog(AppDialog parent)
    {
        super(parent);
        buildDialog();
    }

    public EnumSet getSelectedModes()
    {
        List list = new ArrayList();
        // The depth-first walk also returns the root, a plain DefaultMutableTreeNode, which the
        // instanceof test skips.
        Enumeration enumeration = ((DefaultMutableTreeNode)tree.getRoot()).depthFirstEnumeration();
        while (enumeration.hasMoreElements())
        {
            Object node = enumeration.nextElement();
            if (node instanceof RequestTrackingNode)
            {
                RequestTrackingNode trackingNode = (RequestTrackingNode)node;
                if (trackingNode.isChecked())
                    list.add(trackingNode.getTrackingMode());
            }
        }
        // Checked kinds are collected in the tree's order, HandoffKind.values() order, before
        // conversion to an EnumSet.
        return HandoffKind.toEnumSet(list);
    }
    
    public void setSelected(EnumSet titleSet)
    {
        Enumeration enumeration = ((DefaultMutableTreeNode)tree.getRoot()).depthFirstEnumeration();
        while (enumeration.hasMoreElements())
        {
            Object node = enumeration.nextElement();
            if (node instanceof RequestTrackingNode)
            {
                RequestTrackingNode trackingNode = (RequestTrackingNode)node;
                // Every node is written, so a kind missing from titleSet becomes unchecked. A null
                // titleSet throws NullPointerException.
                trackingNode.setChecked(titleSet.contains(trackingNode.getTrackingMode()), false);
            }
        }
    }
    
    @Override
    protected String getHelpKey()
    {
        return SETTINGS_KEY;
    }

    @Override
    protected String getDialogTitle2()
    {
        return "Request Tracking Settings";
    }
    
    @Override
    protected void createButtons()
    {
        // tree is assigned before createRootNode runs, because each new node receives the tree
        // model as its model.
        super.createButtons();
        tree = new ConfigTreeModel(null, null);
        tree.setRoot(createRootNode());
        treeView = new RequestTrackingTree(this, tree);
        scrollPane = new JScrollPane(treeView);
    }
    
    private DefaultMutableTreeNode createRootNode()
    {
        // One unchecked node per HandoffKind, in values() order, directly under an unlabeled root.
        DefaultMutableTreeNode defaultmutabletreenode = new DefaultMutableTreeNode();
        for (HandoffKind mode : HandoffKind.values())
        {
            defaultmutabletreenode.add(new RequestTrackingNode(tree, false, mode));
        }
        return defaultmutabletreenode;
    }

    @Override
    protected JComponent createContent()
    {
        // Three rows: the label, the growing scroll pane, and the detail text with unrelated gaps
        // around it.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]unrel[]unrel"));
        panel.add(new JLabel("Available request tracking modes:"));
        panel.add(scrollPane, "grow");
        panel.add(new DetailLabel((new StringBuilder())
        			.append("Request tracking connects ")
        			.append(iconToHtml(TreeIcons.callSiteIcon))
        			.append(" <b>call sites</b> with ")
        			.append(iconToHtml(TreeIcons.executionSiteIcon))
        			.append(" <b>execution sites</b> in multi-threaded ")
        			.append("programming.<br><br>")
        			
        			.append("Methods that are call sites are marked in the call tree and allocation tree views. ")
        			.append("From a call site, you can jump to all associated execution sites.<br><br>")
        			
        			.append("Execution sites are shown as separate nodes. From an execution site, you can jump back ")
        			.append("to the associated call site.")
        		.toString()), 
        	"growx");
        return panel;
    }
    
    private String iconToHtml(Icon icon) 
    {
        // Icons are left out in test mode; otherwise the icon must be a UrlImageIcon, or the cast
        // fails.
        return FrontendApplication.isTestMode() ? "" : ("<img src=\"" + ((UrlImageIcon)icon).getUrl().toString() + "\">");
    }

    @Override
    protected int getContentWidth()
    {
        return 550;
    }

    @Override
    protected int getContentHeight()
    {
        return 450;
    }

	public boolean checkEnabled(Session config, Window parent) 
	{
		// The session is asked about probe -9; when that probe is off, a warning is shown and
		// false is returned.
		if (!config.isProbeEnabled(-9))
		{
			FrontendUtil.showMessage(parent, "Request tracking is disabled for this session. Please enable it in the profiling settings.", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}
}
