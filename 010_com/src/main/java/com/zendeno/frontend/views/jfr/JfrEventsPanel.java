package com.zendeno.frontend.views.jfr;

import com.zendeno.frontend.views.common.tree.ContentPanel;
import com.zendeno.frontend.views.jfr.browser.JfrEventTreeBrowser;
import com.zendeno.frontend.ui.browser.TreeBrowser;
import com.zendeno.frontend.Frontend;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Content panel that wraps the event tree browser and forwards the lifecycle calls to it.
 */
@SuppressWarnings("serial")
/**
 * The content panel of the {@link JfrEventBrowser}, containing the tree of JFR events.
 */
public class JfrEventsPanel extends JPanel implements ContentPanel {
    /**
     * The component name of this panel.
     */
    public static final String JFR_EVENTS_NAME = "jfrEvents";

    /**
     * The tree of JFR events.
     */
    private JfrEventTreeBrowser browser;

    public JfrEventsPanel(JfrEventBrowser eventBrowser) {
        this.browser =
                new JfrEventTreeBrowser(eventBrowser);
        // No insets and one growing column so the browser fills the whole panel.
        setLayout(new MigLayout("insets 0", "[grow]"));
        add(browser, "grow,pushy");
        setName(JFR_EVENTS_NAME);
    }

    @Override
    public void activate() {
        browser.activate();
    }

    @Override
    public void deactivate() {
        browser.deactivate();
    }

    @Override
    public void storeState() {
        browser.storeState();
    }

    @Override
    public void restoreState() {
        browser.restoreState();
    }

    @Override
    public void cleanup() {
        browser.cleanup();
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * Updates the split positions of the event tree browser.
     */
    public void resetSplitPositions() {
        // Passing true to updateLayout makes the browser reset its split positions.
        browser.updateLayout(true, false);
    }

    /** Returns the event tree browser as a tree browser. */
    public TreeBrowser<Frontend> getTreeBrowser() {
        return browser;
    }

    /** Returns the tree of JFR event types. */
    public JfrEventTreeBrowser getEventTreeBrowser() {
        return browser;
    }
}
