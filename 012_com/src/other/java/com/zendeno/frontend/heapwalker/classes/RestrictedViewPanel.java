/*
 * Placeholder heap view whose content is a single line of text and buttons asking the user to
 * select a class or an allocation spot first. It has no button bar, and its main action, secondary
 * action, table filter and created action are all null. The allocation spot label and button are
 * hidden whenever the context's menu bar holder reports isPresent() as true.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.app.ui.ButtonUtils;
import com.zendeno.frontend.view.common.filter.ImportContext;
import com.zendeno.frontend.heapwalker.ViewState;
import com.zendeno.frontend.heapview.AbstractHeapViewPanel;
import com.zendeno.frontend.heapview.ViewContainerPanel;
import com.zendeno.frontend.view.heapwalker.panels.detail.HeapView;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RestrictedViewPanel extends AbstractHeapViewPanel
{

    public static final String SELECTION_NOTICE = "selectionNotice";

    private static final String HELP_PREFIX = "zendeno.views.heapwalker.";
    private static final String RESTRICTED_SUFFIX = ".restricted";

    private Icon icon;
    private String key;

    private JButton allocationButton;

    private JLabel allocationLabel;

    public RestrictedViewPanel(ViewContainerPanel panel, Icon icon, String key)
    {
        super(panel, false);
        this.icon = icon;
        this.key = key;
        // initialize runs only after icon and key are assigned, so anything it reads from them
        // sees the constructor's values.
        initialize();
    }

    /**
     * The title is a help key built from the view key, e.g. key "x" gives
     * "zendeno.views.heapwalker.x.restricted".
     */
    public String getTitle()
    {
        return HELP_PREFIX + key + RESTRICTED_SUFFIX;
    }

    public Icon getIcon()
    {
        return icon;
    }

    protected boolean showButtonBar()
    {
        return false;
    }

    protected HeapView createAction()
    {
        return null;
    }

    protected JPanel createContentPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.white);

        GridBagConstraints gbc = new GridBagConstraints();
        {
            gbc.gridy = 0;
            // A gridx of -1 is GridBagConstraints.RELATIVE, so each added component is placed
            // right after the previous one in row 0, forming one line.
            gbc.gridx = -1;
            gbc.fill = GridBagConstraints.NONE;

            ViewContainerPanel container = getContainer();

            panel.add(new JLabel("Please select a class "), gbc);
            // The class button comes from the container's export item and the allocation spot
            // button from its filter item, each given a white background to match the panel.
            panel.add(ButtonUtils.whiteBackground(container.getExportItem().toButton(false)),
                      gbc);
            allocationLabel = new JLabel("  or an allocation spot ");
            panel.add(allocationLabel, gbc);
            allocationButton = ButtonUtils.whiteBackground(container.getFilterItem().toButton(false));
            panel.add(allocationButton, gbc);
            panel.add(new JLabel("  first."), gbc);
        }
        return panel;
    }

    public void onSelectionChanged(ViewState state)
    {
        // Visibility is recomputed on every selection change, before the base class handles the
        // new state.
        boolean compact = getContainer().getController().getContext().getMenuBarHolder().isPresent();
        allocationLabel.setVisible(!compact);
        allocationButton.setVisible(!compact);
        super.onSelectionChanged(state);
    }

    protected Action getMainAction()
    {
        return null;
    }

    protected ImportContext createTableFilter()
    {
        return null;
    }

    protected Action getSecondaryAction()
    {
        return null;
    }
}
