/*
 * Profiling-settings dialog with six tabs, reused through getOrCreate so each owner window gets
 * one dialog. The tabs read and write the settings object that the dialog returns from
 * getSettings. When the dialog closes and a tab has reported a change, cached analysis data is
 * cleared, and a main window that holds this same settings object is refreshed.
 */
package com.zendeno.frontend.profiling;

import com.sylanex.widgets.BaseFrame;
import com.sylanex.widgets.OwnedDialog;
import com.common.gui.util.Flags;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.ProbeSettingsPanelBase;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.model.AnalysisCache;

import java.awt.Window;
import java.util.WeakHashMap;

public class ProfilingSettingsDialog extends ProbeSettingsPanelBase {
    private static final String SETTINGS_KEY = "zendeno.sessions.profiling.settings";
    
    /**
     * Dialogs are cached with their owner window as the key; WeakHashMap holds these keys weakly.
     */
    private static WeakHashMap<Window, ProfilingSettingsDialog> instances = new WeakHashMap<Window, ProfilingSettingsDialog>();

    // one dialog is kept per owner window
    public static ProfilingSettingsDialog getOrCreate(Window parent, BaseWindow model) {
        // A later call with the same window returns the existing dialog and its state; model is
        // used only when a new dialog is created.
        ProfilingSettingsDialog d = instances.get(parent);
        if (d == null) {
            if (parent instanceof BaseFrame)
                d = new ProfilingSettingsDialog((BaseFrame) parent, model);
            else d = new ProfilingSettingsDialog((OwnedDialog) parent, model);
            instances.put(parent, d);
        }
        return d;
    }

    public ProfilingSettingsDialog(BaseFrame owner, BaseWindow model) {
        super(owner, model);
        initialize();
    }

    public ProfilingSettingsDialog(OwnedDialog owner, BaseWindow model) {
        super(owner, model);
        initialize();
    }

    @Override
    protected String getKey() {
        return SETTINGS_KEY;
    }

    @Override
    protected String getDialogTitle() {
        return "Profiling Settings";
    }

    @Override
    protected void createTabs() {
        // The six tabs below follow, in this order, whatever tabs the base class adds.
        super.createTabs();
        addTab("Method Call Recording", new MethodCallRecordingPanel(this));
        addTab("CPU Profiling", new CpuProfilingPanel(this));
        addTab("Probes & JEE", new ProbesPanel(this));
        addTab("Memory Profiling", new MemoryProfilingPanel(this));
        addTab("Thread Profiling", new ThreadProfilingPanel(this));
        addTab("Miscellaneous", new MiscellaneousPanel(this));
    }

    @Override
    protected void onClose() {
        super.onClose();

        BaseWindow model = getModel();
        if (model instanceof MainWindow) {
            MainWindow mw = (MainWindow) model;

            // Runs only if a tab reported a change: the active template name is cleared and the
            // analysis cache is emptied. The main window is refreshed only if it holds this same
            // settings object, checked by reference.
            if (isChanged()) {
                getSettings().setActiveTemplateName("");
                AnalysisCache.getInstance().clear();
                if (mw.getSettings()==getSettings())
                    mw.refresh();
            }
        }
    }

    @Override
    protected int getDefaultWidth() {
        // Compact mode uses a fixed 800 by 750 size; otherwise the base class defaults apply.
        if (Flags.isCompactMode()) return 800;
        return super.getDefaultWidth();
    }

    @Override
    protected int getDefaultHeight() {
        if (Flags.isCompactMode()) return 750;
        return super.getDefaultHeight();
    }

}
