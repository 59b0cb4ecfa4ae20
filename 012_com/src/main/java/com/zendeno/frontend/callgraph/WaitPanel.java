/*
 * Panel shown while a call graph is being prepared: a left-aligned row with an icon label followed
 * by fixed text. A component listener, registered after the labels are laid out, sets the busy
 * icon when the panel is shown and removes it when the panel is hidden.
 */
package com.zendeno.frontend.callgraph;

import com.app.ui.ProgressDialog2;
import com.zendeno.frontend.ProfilerView;
import com.zendeno.frontend.tables.ViewPanel;

import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;

public class WaitPanel extends ViewPanel<ProfilerView> {
    private JLabel iconLabel;

    public WaitPanel(CallGraphController graph) {
        super(graph);
        createLabel();
        layoutComponents();
        registerListeners();
    }

    private void createLabel() {
        iconLabel = new JLabel();
    }

    private void layoutComponents() {
        // The icon label is added before the text, so with left-aligned flow layout the busy icon
        // sits at the left edge just ahead of the message.
        setLayout(new FlowLayout(FlowLayout.LEFT));
        add(iconLabel);
        add(new JLabel(" Preparing call graph"));
    }

    private void registerListeners() {
        // the busy icon is only shown while the panel is visible
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                iconLabel.setIcon(ProgressDialog2.busyIcon);
            }

            public void componentHidden(ComponentEvent e) {
                iconLabel.setIcon(null);
            }
        });
    }
}
