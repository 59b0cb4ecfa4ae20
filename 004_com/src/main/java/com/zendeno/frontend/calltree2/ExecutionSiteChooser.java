/*
 * Shows a dialog in which the user picks one execution site from a list and hands the pick back to
 * the caller. The caller fills the list with setExecutionSites, which wraps each site in an
 * ExecutionSiteEntry, writes the site count into the label and disables OK. Selecting a row
 * enables OK, and a double-click on the selected row presses it. getSelectedSite then unwraps the
 * chosen entry. Controls are built in init and placed by createContent, so setExecutionSites
 * relies on init having run.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ScrollPanel;
import com.welneria.framework.gui.SelectionList;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.heap2.ExecutionSite;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ExecutionSiteChooser extends BaseDialog
{
    private CallTreeView callTreeView;
    private SelectionList<ExecutionSiteEntry> list;
    private ScrollPanel scrollPane;
    private StyledLabel label;

    public ExecutionSiteChooser(CallTreeView callTreeView)
    {
        // The cast requires the view's window to be a MainWindow; the dialog is owned by that
        // window's frame.
        super(((MainWindow) callTreeView.getWindow()).getFrame());
        this.callTreeView = callTreeView;
        setupDialog();
    }

    @Override
    protected String getPreferenceKey()
    {
        return "zendeno.callTree.requestTracking";
    }

    @Override
    protected String getTitle()
    {
        return FrontendMessages.getMessage("choose.execution.site.title");
    }

    @Override
    protected int getDefaultWidth()
    {
        return 500;
    }

    @Override
    protected int getDefaultHeight()
    {
        return 500;
    }

    @Override
    protected void init()
    {
        super.init();
        // The label holds a single space until setExecutionSites writes the site count into it.
        label = new StyledLabel(" ");
        list = new SelectionList<>();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new CallTreeRenderContext(callTreeView));
        list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // The selected index is checked against the click point, so a double-click is
                // ignored unless it lands inside the bounds of the selected cell, for example in
                // the empty area below the last row.
                int clickedIndex = list.getSelectedIndex();
                if (e.getClickCount() == 2 && clickedIndex >= 0
                        && list.getCellBounds(clickedIndex, clickedIndex).contains(e.getPoint()))
                    // Double-click on a cell
                    okPressed();
            }
        });
        // OK is enabled only while a value is selected, which keeps getSelectedSite from running
        // with no selection after OK.
        list.addListSelectionListener(e -> getOkButton().setEnabled(list.getSelectedValue() != null));

        scrollPane = new ScrollPanel(list);
    }

    @Override
    protected JComponent createContent()
    {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));

        contentPanel.add(label);
        contentPanel.add(scrollPane, "grow");

        return contentPanel;
    }

    public void setExecutionSites(List<ExecutionSite> sites)
    {
        // Each new call replaces the whole model, so sites from an earlier call are dropped rather
        // than merged.
        DefaultListModel listModel = new DefaultListModel();
        for (ExecutionSite site : sites)
            listModel.addElement(new ExecutionSiteEntry(site, callTreeView));

        list.setModel(listModel);
        StyledLabelBuilder.setStyledText(label,
                FrontendMessages.getBoldArgumentsFormat("found.0.execution.sites.label", sites.size()));

        // A freshly set model has no selection, so OK stays disabled until the user picks a row.
        getOkButton().setEnabled(false);
    }

    public ExecutionSite getSelectedSite()
    {
        // Precondition: a row is selected; with none, getSelectedValue returns null and this call
        // throws.
        return list.getSelectedValue().getSite();
    }
}
