/*
 * Placeholder page for the telemetries view when there is no custom telemetry to show. It lays out
 * centered text around the monitor panel's configure button and gives the toolbar and menu the
 * view's standard entries. The owning TelemetriesView is reached through the section panel passed
 * to the constructor.
 */
package com.zendeno.frontend.telemetry3;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.datafeed.ViewSupport;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CustomTelemetriesPage extends AutoUpdatable<SessionFrame> {
    public CustomTelemetriesPage(TelemetriesView telemetriesView) {
        super(telemetriesView);
        setTitle("Custom Telemetries");
    }

    public TelemetriesView getFrontend() {
        // The cast holds because the constructor is only given a TelemetriesView.
        return (TelemetriesView) super.getSectionPanel();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel contentPanel = getOwnerView();
        // The push gaps on both axes center the two rows of content horizontally and vertically.
        contentPanel.setLayout(new MigLayout("insets 0", "push[]push", "push[][]push"));
        contentPanel.add(new JLabel("Custom telemetries can show numeric MBeans values or script evaluations"), "wrap para, alignx 50%");
        contentPanel.add(new JLabel("Use the configure button"), "split, alignx 50%");
        // The sentence is split across three components so that the configure button sits inline
        // between the two labels.
        contentPanel.add(getFrontend().getMonitorPanel().createConfigureButton(false, true), "alignx 50%");
        contentPanel.add(new JLabel("to set up custom telemetries"), "alignx 50%");
        refreshContent();
    }

    @Override
    protected void addMenuItems(MenuBuilder toolbarBuilder) {
        // The ViewSupport entries are added before the inherited ones, which fixes their order in
        // the menu.
        ViewSupport.configureToolbar(toolbarBuilder, getFrontend());
        super.addMenuItems(toolbarBuilder);
    }

    @Override
    protected void addButtons(ToolBarBuilder menuBuilder) {
        ViewSupport.configureMenu(menuBuilder, getFrontend());
        // Same ordering as addMenuItems: the view's own entries come first.
        super.addButtons(menuBuilder);
    }

    @Override
    public SectionPanel getSectionPanel() {
        return getFrontend();
    }
}
