/*
 * MBean panel variant whose content area shows a TelemetryContentPanel bound to a
 * TelemetryMBeanBrowserView. It overrides the layout so the given content fills the whole panel,
 * and it narrows getBrowserView to that model type.
 */
package com.zendeno.frontend.views.telemetry.custom;

import com.zendeno.frontend.display.base.Display;
import com.zendeno.frontend.views.mbeans.MBeanBrowserView;
import com.zendeno.frontend.views.mbean.browser.MbeanPanel;
import com.zendeno.frontend.views.mbean.browser.MbeanView;
import com.zendeno.frontend.views.mbean.browser.content.ContentPanel;
import com.zendeno.frontend.views.mbean.browser.content.ContentProvider;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TelemetryView extends MbeanPanel {

    public TelemetryView(TelemetryMBeanBrowserView model) {
        super(model);
    }

    public TelemetryMBeanBrowserView getModel() {
        // The constructor only accepts a TelemetryMBeanBrowserView, and this cast relies on that.
        return (TelemetryMBeanBrowserView) super.getBrowserView();
    }

    @Override
    protected void layoutPanel(MbeanView mbeanView, JPanel panel) {
        // Zero insets with one growing row and column; the MbeanView argument is not used.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
        add(panel, "grow");
    }

    @Override
    protected ContentProvider createContentProvider() {
        return new ContentProvider(this) {

            @Override
            protected ContentPanel createContentPanel() {
                return new TelemetryContentPanel(TelemetryView.this.getModel());
            }

            @Override
            protected Display createDisplay() {
                // Delegates to createContentPanel, so each call builds a fresh
                // TelemetryContentPanel.
                return createContentPanel();
            }
        };
    }

    @Override
    public MBeanBrowserView getBrowserView() {
        return getModel();
    }
}
