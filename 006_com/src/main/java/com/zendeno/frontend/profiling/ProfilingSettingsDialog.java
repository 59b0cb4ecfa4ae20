/*
 * Profiling settings dialog with six tabs, kept as one cached instance per owner window.
 * getInstance builds the dialog for a frame or dialog owner and caches it in a weak map keyed by
 * that window, so an entry can be dropped once the window is no longer strongly referenced. On
 * cancel, a modified session has its template id cleared, the default configuration saved, and the
 * main frame synchronized when it shows that same session object. On macOS the content width and
 * minimum width are fixed values.
 */
package com.zendeno.frontend.profiling;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.platform.SystemUtil;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.ConfigStore;

import java.awt.Window;
import java.util.WeakHashMap;

public class ProfilingSettingsDialog extends com.zendeno.frontend.settings.ProfilingSettingsDialog {

    private static final String settingsKey = "zendeno.sessions.profiling.settings";

    // one dialog per owner window
    private static WeakHashMap instances = new WeakHashMap();

    /**
     * Returns the cached dialog for the window or creates one; the window must be an AppFrame or
     * an AppDialog, because any other Window fails the cast.
     */
    public static ProfilingSettingsDialog getInstance(Window window, BaseFrame baseFrame) {
        ProfilingSettingsDialog dialog = (ProfilingSettingsDialog) instances.get(window);
        if (dialog == null) {
            if (window instanceof AppFrame) {
                dialog = new ProfilingSettingsDialog((AppFrame) window, baseFrame);
            } else {
                dialog = new ProfilingSettingsDialog((AppDialog) window, baseFrame);
            }
            instances.put(window, dialog);
        }
        return dialog;
    }

    public ProfilingSettingsDialog(AppFrame ownerFrame, BaseFrame baseFrame) {
        super(ownerFrame, baseFrame);
        buildDialog();
    }

    public ProfilingSettingsDialog(AppDialog ownerDialog, BaseFrame baseFrame) {
        super(ownerDialog, baseFrame);
        buildDialog();
    }

    @Override
    protected String getHelpKey() {
        return settingsKey;
    }

    @Override
    protected String getDialogTitle2() {
        return "Profiling Settings";
    }

    @Override
    protected void layoutContent() {
        // The inherited content is laid out first; the addTab calls then fix the tab order, and
        // each page gets this dialog as its owner.
        super.layoutContent();
        addTab("Method Call Recording", new CallTreeSettingsPanel(this));
        addTab("CPU Profiling", new CpuSettingsPanel(this));
        addTab("Probes & JEE", new ProbesSettingsPage(this));
        addTab("Memory Profiling", new MemorySettingsPanel(this));
        addTab("Thread Profiling", new ThreadSettingsPage(this));
        addTab("Miscellaneous", new MiscSettingsPanel(this));
    }

    /**
     * Runs the inherited cancel first and only then checks the frame and isModified; nothing more
     * happens when the settings frame is not a FrontendFrame or nothing was modified.
     */
    @Override
    protected void cancel() {
        super.cancel();
        BaseFrame baseFrame = getSettings();
        if (baseFrame instanceof FrontendFrame) {
            FrontendFrame frontendFrame = (FrontendFrame) baseFrame;
            if (isModified()) {
                // modified settings no longer match a template
                getSession2().setTemplateId("");
                ConfigStore.getInstance().saveDefault();
                // Identity comparison: the frame is synchronized only when it holds this exact
                // session object, not an equal copy.
                if (frontendFrame.getSession2() == getSession2()) {
                    frontendFrame.synchronizeConfig();
                }
            }
        }
    }

    /**
     * On macOS the width is 800; elsewhere the inherited width is kept. getMinWidth follows the
     * same pattern with 750.
     */
    @Override
    protected int getContentWidth() {
        if (SystemUtil.isMacOs()) {
            return 800;
        } else {
            return super.getContentWidth();
        }
    }

    @Override
    protected int getMinWidth() {
        if (SystemUtil.isMacOs()) {
            return 750;
        } else {
            return super.getMinWidth();
        }
    }

}
