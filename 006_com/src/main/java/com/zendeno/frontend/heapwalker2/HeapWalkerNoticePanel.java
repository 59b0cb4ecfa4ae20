/*
 * Base for heap walker panels that show a single notice line with a warning icon on a white
 * background instead of real content. Subclasses supply the text through startProgress. It is read
 * when the content panel is built, and again by createButtonPanel to refresh the label. The button
 * panel is turned off, and the action, use action, menu descriptor and export step hooks all
 * return null, so the panel offers no actions.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.ViewModel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class HeapWalkerNoticePanel
        extends AbstractSelectionPanel
{
    private JLabel label;

    public HeapWalkerNoticePanel(ViewHost host) {
        super(host, false);
        initComponents();
    }

    /**
     * Called each time the label is built or refreshed, so it should return the current notice
     * text on every call.
     */
    protected abstract String startProgress();

    @Override
    protected boolean hasButtonPanel() {
        return false;
    }

    @Override
    protected ViewModel createAction() {
        return null;
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        // RELATIVE gridx on row 0 places components left to right in one row; with no weights set,
        // the row stays centred in the panel.
        c.gridx = GridBagConstraints.RELATIVE;
        c.fill = GridBagConstraints.NONE;
        label = new JLabel(startProgress());
        label.setIcon(com.zendeno.frontend.StatusBar.warningIcon);
        panel.add(label, c);
        return panel;
    }

    /**
     * The label exists only after createContentPanel has run, so calling this earlier throws a
     * NullPointerException.
     */
    protected void createButtonPanel() {
        label.setText(startProgress());
    }

    @Override
    protected Action createUseAction() {
        return null;
    }

    @Override
    protected MenuBuilder createDescriptor() {
        return null;
    }

    @Override
    public ExportView getSelectionStep() {
        return null;
    }
}
