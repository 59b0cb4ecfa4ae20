/*
 * Toolbar action that opens the custom telemetry configuration dialog for one telemetries view. It
 * starts disabled. When the dialog is confirmed, it runs the script compile check on the session
 * configuration, saves profiler settings asynchronously and rebuilds the view tree. A cancelled
 * dialog triggers none of these steps.
 */
package com.zendeno.frontend.telemetry.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.script.dialog.ScriptCompileChecker;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.views.telemetry.custom.TelemetryConfigurator;
import com.zendeno.settings.ProfilerConfig;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ConfigureCustomTelemetriesAction extends ToolbarAction {

    /**
     * Loaded for each instance, unlike the static icons of the add menu.
     */
    private final Icon smallIcon = IconLoader.load("configure_16.png");
    private final Icon largeIcon = IconLoader.load("configure_24.png");
    private TelemetriesView frontend;
    private TelemetryConfigurator configurator;

    public ConfigureCustomTelemetriesAction(TelemetriesView frontend) {
        this.frontend = frontend;
        putValue(Action.NAME, "Configure Custom Telemetries");
        putValue(Action.SHORT_DESCRIPTION, "Configure the custom telemetries");
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", new String[]{"Configure", "Telemetries"});
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        configure();
    }

    public void configure() {
        // Created lazily on first use and kept, so later calls reuse the same configurator.
        if (configurator == null) {
            configurator = new TelemetryConfigurator(frontend.getSessionFrame(), frontend);
        }
        configurator.showDialog(true);
        // The compile check, save and tree rebuild run in that order, and only after a confirmed
        // dialog.
        if (!configurator.isCancelled()) {
            SessionFrame frame = frontend.getSessionFrame();
            ScriptCompileChecker compileChecker = new ScriptCompileChecker(frame.getFrame());
            compileChecker.check(frame.getSessionConf());
            ProfilerConfig.getInstance().saveAsync();
            frontend.rebuildTree();
        }
    }
}
