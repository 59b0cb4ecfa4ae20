/*
 * Fills the Telemetries section with a placeholder for custom telemetries: a centred message,
 * followed by a row that wraps the host's configure button between a prefix label and a suffix
 * label. Menus and toolbars get the shared telemetry items from TelemetryHelper ahead of the base
 * items. The host is reached by casting the parent group.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.TelemetryHelper;
import com.zendeno.frontend.probeview.TelemetryMessages;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CustomTelemetriesView extends ViewPanel<FrontendContext> {

    public CustomTelemetriesView(ViewHost viewHost) {
        super(viewHost);
        setTitle(TelemetryMessages.getString("custom.telemetries.view.title"));
    }

    public ViewHost getHost() {
        // Uses super.getParentGroup() because getParentGroup below is overridden to return
        // getHost(), so calling it here would recurse.
        return (ViewHost) super.getParentGroup();
    }

    @Override
    protected void invalidateLayout() {
        super.invalidateLayout();

        JPanel content = getContentPanel();
        // The push gaps on both sides of the single column and of the two rows centre the content
        // horizontally and vertically.
        content.setLayout(new MigLayout("insets 0", "push[]push", "push[][]push"));

        content.add(new JLabel(TelemetryMessages.getString("custom.telemetries.measurement.info.label.2")), "wrap para, alignx 50%");
        // split keeps the prefix label, the configure button and the suffix label in one cell, so
        // they read as one centred sentence.
        content.add(new JLabel(TelemetryMessages.getString("use.configure.button.prefix")), "split, alignx 50%");
        content.add(getHost().getPrimaryPanel().createConfigureButton(false, true), "alignx 50%");
        content.add(new JLabel(TelemetryMessages.getString("use.configure.button.suffix")), "alignx 50%");

        applyBorder();
    }

    @Override
    protected void addMenuItems(MenuBuilder menu) {
        // The telemetry-specific entries are added before the base class's entries, so they come
        // first.
        TelemetryHelper.addMenuItems(menu, getHost());
        super.addMenuItems(menu);
    }

    @Override
    protected void addToolBarItems(ToolBarBuilder toolBar) {
        TelemetryHelper.addToolBarItems(toolBar, getHost());
        super.addToolBarItems(toolBar);
    }

    @Override
    public FilterSectionPanel getParentGroup() {
        return getHost();
    }

}
