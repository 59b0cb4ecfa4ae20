/*
 * Dialog for choosing one execution site from a list, using the site renderer for each entry. The
 * OK button is enabled only while a site is selected, and double-clicking the selected row
 * accepts. setSites fills the list and resets the OK button, and getSelectedSite returns the
 * chosen site after acceptance.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.DialogBase;
import com.welneria.framework.gui.ItemList;
import com.welneria.framework.gui.ScrollArea;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.ExecutionSite;
import com.zendeno.frontend.FrontendContext;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ExecutionSiteDialog extends DialogBase {
    private ThreadTreeView view;
    private ItemList<NodeListModel> siteList;
    private ScrollArea scrollPane;
    private StyledLabel infoLabel;

    public ExecutionSiteDialog(ThreadTreeView view) {
        super(((FrontendContext)view.getContext()).getOwnerFrame());
        this.view = view;

        initDialog();
    }

    @Override
    protected String getSettingKey() {
        // Key under which the dialog base class stores this dialog's settings.
        return "zendeno.callTree.requestTracking";
    }

    @Override
    protected String getTitle() {
        return "Choose Execution Site";
    }

    @Override
    protected int getDialogWidth() {
        return 500;
    }

    @Override
    protected int getDialogHeight() {
        return 500;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        infoLabel = new StyledLabel(" ");
        siteList = new ItemList<NodeListModel>();
        siteList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        siteList.setCellRenderer(new ExecutionSiteCellRenderer(view));
        siteList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = siteList.getSelectedIndex();
                // A double click accepts only when it lands inside the bounds of the selected row,
                // so clicks in empty space below the rows do nothing.
                if (e.getClickCount() == 2 && siteList.getCellBounds(row, row).contains(e.getPoint())) {
                    accept();
                }
            }
        });
        // Keeps OK enabled exactly while the list has a selection.
        siteList.addListSelectionListener((e) -> {
            getOkButton().setEnabled(siteList.getSelectedValue() != null);
        });
        scrollPane = new ScrollArea(siteList);
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(infoLabel);
        panel.add(scrollPane, "grow");
        return panel;
    }

    /**
     * Each site is wrapped with the view for the renderer. Two sites give "Found 2 execution
     * sites:" in bold-count style, and OK stays disabled until the user picks one.
     */
    public void setSites(List<ExecutionSite> sites) {
        DefaultListModel model = new DefaultListModel();
        for (ExecutionSite site : sites) {
            model.addElement(new NodeListModel(site, view));
        }
        siteList.setModel(model);
        StyledLabelBuilder.setStyledText(infoLabel, "Found {" + sites.size() + ":b} execution site" +
                                                    (sites.size() > 1 ? "s" : "") + ":");

        getOkButton().setEnabled(false);
    }

    /**
     * Needs a selection; with none, getSelectedValue returns null and the call fails.
     */
    public ExecutionSite getSelectedSite() {
        return siteList.getSelectedValue().getTree();
    }
}
