/*
 * Hosts a SelectionPanel in an AbstractDetailView tied to a GraphModel and serves as the panel's
 * Host. Title, help key, width, height and content all come from the panel. setVisible2 refreshes
 * the tree before showing, and buildRequest returns the panel's ClassFilter for the current
 * selection.
 */
package com.zendeno.frontend.classtree;

import com.zendeno.core.comm.message.ClassFilter;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.view.AbstractDetailView;
import com.zendeno.frontend.aggregation.UiCallbacks;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A frame for selecting a class and allowing a quick search on that tree of
 * classes.
 */
public class SelectionFrame
        extends AbstractDetailView
        implements SelectionPanel.Host {
    private SelectionPanel panel;

    public SelectionFrame(GraphModel podium, UiCallbacks.ToolbarCallbacks provider) {
        this(podium, provider, false);
    }

    public SelectionFrame(GraphModel podium, UiCallbacks.ToolbarCallbacks provider,
                          boolean classOnly) {
        super(podium);
        // Created before initPeer, because createContent and the size hooks return or read panel.
        panel = new SelectionPanel(this, provider, classOnly);
        initPeer();
    }

    /**
     * Exposes the inherited OK button to the panel, which enables or disables it on each selection
     * change.
     */
    public JButton getOkButton() {
        return super.getOkButton();
    }

    public void activate() {
        start();
    }

    protected JComponent createContent() {
        return panel;
    }

    protected String getHelpKey() {
        return panel.getHelpKey();
    }

    protected String getTitle() {
        return panel.getTitle();
    }

    public ClassFilter buildRequest() {
        return panel.buildRequest();
    }

    public void setVisible2(boolean b) {
        if (b) {
            panel.refresh();
        }
        super.setVisible2(b);
    }

    protected int getWidth() {
        return panel.getPreferredWidth();
    }

    protected int getHeight() {
        return panel.getPreferredHeight();
    }
}
