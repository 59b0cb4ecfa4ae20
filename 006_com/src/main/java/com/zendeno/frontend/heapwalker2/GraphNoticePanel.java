/*
 * Placeholder panel without a button panel, action, use action, descriptor or selection step. Its
 * title is the text passed in, and its content is one centered line asking the user to add objects
 * from the reference views, with the host's references action embedded as a styled button.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.ViewModel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GraphNoticePanel extends HeapWalkerPanel {
    public static final String graphNoticeKey = "graphNotice";

    private String text;

    public GraphNoticePanel(ViewHost view, String text) {
        super(view, false);
        this.text = text;
        initComponents();
    }

    @Override
    public String getTitle() {
        return text;
    }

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
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        // gridx -1 is GridBagConstraints.RELATIVE, so each add lands to the right of the previous
        // one in row 0, keeping label, button and label on one line.
        gbc.gridx = -1;
        gbc.fill = GridBagConstraints.NONE;
        ViewHost view = getView();
        panel.add(new JLabel("Please add objects from the "), gbc);
        panel.add(ButtonUtils.applyButtonStyle(view.getReferencesAction().createButton(false), true), gbc);
        panel.add(new JLabel(" reference views to show a graph"), gbc);
        return panel;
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
