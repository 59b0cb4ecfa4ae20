package com.zendeno.frontend.views.common.calltree;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ScrollPane;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.ExecutionSite;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Lets the user choose one of several execution sites of a call site. OK stays disabled until a
 * site is selected; a double click on a site accepts it.
 */
public class CallSitesDialog extends AbstractDialog {

    private final AbstractCallTreeView view;
    private JList siteList;
    private ScrollPane scrollPane;
    private StyledLabel infoLabel;

    public CallSitesDialog(AbstractCallTreeView view) {
        super(((FrontendFrame) view.getSession()).getWindowHandle());
        this.view = view;
        initialize2();
    }

    @Override
    protected String getHelpKey() {
        return "zendeno.callTree.requestTracking";
    }

    @Override
    protected String createTitle() {
        return "Choose Execution Site";
    }

    @Override
    protected int getBaseWidth() {
        return 500;
    }

    @Override
    protected int getBaseHeight() {
        return 500;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        infoLabel = new StyledLabel(" ");
        siteList = new JList();
        siteList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        siteList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int selected = siteList.getSelectedIndex();
                // Only a double click inside the selected row accepts, not one on empty list space.
                if (e.getClickCount() == 2) {
                    Rectangle bounds = siteList.getCellBounds(selected, selected);
                    if (bounds != null && bounds.contains(e.getPoint())) {
                        accept();
                    }
                }
            }
        });
        siteList.addListSelectionListener(e -> getOkButton().setEnabled(siteList.getSelectedValue() != null));
        scrollPane = new ScrollPane(siteList);
    }

    @Override
    protected JComponent getContentComponent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(infoLabel);
        panel.add(scrollPane, "grow");
        return panel;
    }

    /**
     * A new list drops the old selection, so OK is disabled until a site is picked again.
     */
    public void setSites(List sites) {
        DefaultListModel model = new DefaultListModel();
        for (Object site : sites) {
            model.addElement(new SiteEntry((ExecutionSite) site, view.getFrontendSettings()));
        }
        siteList.setModel(model);
        StyledLabelBuilder.setStyledText(infoLabel, "Found {" + sites.size() + ":b} execution site" +
                (sites.size() == 1 ? "" : "s") + ":");
        getOkButton().setEnabled(false);
    }

    /**
     * Needs a selection, which OK and the double click both require.
     */
    public ExecutionSite getSelectedSite() {
        return ((SiteEntry) siteList.getSelectedValue()).site;
    }

    /**
     * List entry of a site, labelled with the method at the end of the site's first-child chain.
     */
    private static class SiteEntry {
        final ExecutionSite site;
        final String label;

        SiteEntry(ExecutionSite site, SnapshotView sessionView) {
            this.site = site;
            CallNode2 node = site.getCallTree();
            int depth = 0;
            while (node.getChildCount() > 0) {
                node = node.getChild(0);
                depth++;
            }
            String method = depth == 0 ? null : sessionView.describeMethod(node.getData().getNodeId(), GroupingType.METHOD);
            label = method == null ? "top level of the call tree" : method + " (depth " + depth + ")";
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
