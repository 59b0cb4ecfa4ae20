/*
 * Lets the user choose one execution site from a list, each wrapped as an ExecutionSiteItem and
 * drawn by a SelectionCellRenderer bound to the call tree context. setSites fills the list and a
 * bold count line, and disables OK until a row is selected; after that getCredentials returns the
 * chosen site. The list, scroll pane and count label are created in createButtons and then placed
 * by getContentComponent.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.TypedList;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.ExecutionSite;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ExecutionSiteDialog extends AbstractDialog {
    private CallTreeContext context;
    private TypedList<ExecutionSiteItem> siteList;
    private ScrollPane scrollPane;
    private StyledLabel statusLabel;

    public ExecutionSiteDialog(CallTreeContext context) {
        // The dialog's owner is the window of the context's frontend, which must be a
        // FrontendContext.
        super(((FrontendContext) context.getFrontend()).getOwnerWindow());
        this.context = context;
        initialize2();
    }

    @Override
    protected String getHelpKey() {
        return "zendeno.callTree.requestTracking";
    }

    @Override
    protected String createTitle() {
        return CommonMessages.getString("choose.execution.site.title");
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
    protected void createButtons() {
        super.createButtons();

        statusLabel = new StyledLabel(" ");
        siteList = new TypedList<ExecutionSiteItem>();
        siteList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        siteList.setCellRenderer(new SelectionCellRenderer(context));
        siteList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int selected = siteList.getSelectedIndex();
                // Only a double click inside the selected row's bounds counts, so double clicks on
                // the empty area below the rows do nothing.
                if (e.getClickCount() == 2) {
                    // no cell bounds when nothing is selected
                    Rectangle bounds = siteList.getCellBounds(selected, selected);
                    if (bounds != null && bounds.contains(e.getPoint())) {
                        applySize();
                    }
                }
            }
        });
        // Keeps OK enabled exactly while a row is selected.
        siteList.addListSelectionListener(l -> getOkButton().setEnabled(siteList.getSelectedValue() != null));
        scrollPane = new ScrollPane(siteList);
    }

    @Override
    protected JComponent getContentComponent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(statusLabel);
        panel.add(scrollPane, "grow");
        return panel;
    }

    public void setSites(List<ExecutionSite> sites) {
        DefaultListModel<ExecutionSiteItem> model = new DefaultListModel<>();
        for (ExecutionSite executionSite : sites) {
            model.addElement(new ExecutionSiteItem(executionSite, context));
        }
        siteList.setModel(model);
        // The count line reports how many sites were given, for example 3 for a list of three.
        StyledLabelBuilder.setStyledText(statusLabel, CommonMessages.getBoldArgumentsFormat("found.0.execution.sites.label", sites.size()));
        // A fresh model has no selection, so OK starts disabled again.
        getOkButton().setEnabled(false);
    }

    public ExecutionSite getCredentials() {
        // Requires a selection, because getSelectedValue returns null without one; the OK button
        // is enabled only while a row is selected.
        return siteList.getSelectedValue().getSite();
    }
}
