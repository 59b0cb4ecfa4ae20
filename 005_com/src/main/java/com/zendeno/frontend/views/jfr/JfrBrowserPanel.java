/*
 * Swing panel hosting one EventsView that fills the width and grows vertically, acting as the
 * detail part of the JFR event page. Each lifecycle callback forwards to a single EventsView call.
 * Opening registers the view, starting activates it and stopping resets the cursor. Closing
 * detaches the view and refreshing updates its state.
 */
package com.zendeno.frontend.views.jfr;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.treeview.DetailLifecycle;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JfrBrowserPanel extends JPanel implements DetailLifecycle {
    public static final String NAME = "jfrEvents";
    private EventsView browser;

    public JfrBrowserPanel(JfrEventBrowserView view) {
        this.browser = new EventsView(view);
        setLayout(new MigLayout("insets 0", "[grow]"));
        add(browser, "grow,pushy");
        setName(NAME);
    }

    @Override
    public void onOpen() {
        browser.registerView();
    }

    @Override
    public void onStart() {
        browser.onActivate();
    }

    @Override
    public void onStop() {
        browser.resetCursor();
    }

    @Override
    public void onClose() {
        browser.detachView();
    }

    @Override
    public void refresh() {
        browser.updateState();
    }

    @Override
    public JComponent getView() {
        return this;
    }

    /**
     * The page calls this when the tree selection changes; true is passed through to the view's
     * refresh.
     */
    public void reloadEvents() {
        browser.refresh(true);
    }

    /**
     * Both getters return the same EventsView, one typed as a BasePanel for callers that only need
     * its menu builder.
     */
    public BasePanel<FrontendContext> getBrowser() {
        return browser;
    }

    public EventsView getTreePanel() {
        return browser;
    }
}
