/*
 * Settings dialog with one tab for each area of profiling settings, reused per parent window.
 * getInstance creates and caches a dialog on the first request for a window and returns the cached
 * one after that. On initialization, if the configuration turns out to be modified, it clears the
 * template id, saves the profiler configuration asynchronously and syncs the session
 * configuration.
 */
package com.zendeno.frontend.profilingsettings;

import com.zendeno.frontend.session.AbstractConfigDialog;
import com.zendeno.frontend.session.ConfigSync;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Window;
import java.util.WeakHashMap;

public class ProfilingSettingsDialog extends AbstractConfigDialog {
    public static final String memoryProfilingTab = "Memory Profiling";
    public static final String methodCallRecordingTab = "Method Call Recording";
    public static final String cpuProfilingTab = "CPU Profiling";
    public static final String probesJeeTab = "Probes & JEE";
    public static final String threadProfilingTab = "Thread Profiling";
    public static final String miscellaneousTab = "Miscellaneous";

    /**
     * Cache of dialogs keyed by parent window, held in a WeakHashMap.
     */
    private static WeakHashMap<Window, ProfilingSettingsDialog> instances = new WeakHashMap<>();

    public static ProfilingSettingsDialog getInstance(Window parent, ProfilerWindow profilerWindow) {
        // Only the first call for a given parent constructs a dialog; later calls return it
        // unchanged and ignore their profilerWindow argument.
        return instances.computeIfAbsent(parent, w -> new ProfilingSettingsDialog(w, profilerWindow));
    }

    public ProfilingSettingsDialog(Window owner, ProfilerWindow profilerWindow) {
        super(owner, profilerWindow);
        initDialog();
    }

    @Override
    protected String getDialogTitle(){
        return "Profiling Settings";
    }

    @Override
    protected void buildLayout(){
        super.buildLayout();
        // Tabs are added in this order, so method call recording comes first and miscellaneous
        // last.
        addTab(methodCallRecordingTab, new MethodCallRecordingPanel(this));
        addTab(cpuProfilingTab, new CpuProfilingPanel(this));
        addTab(probesJeeTab, new ProbesJeePanel(this));
        addTab(memoryProfilingTab, new MemoryProfilingPanel(this));
        addTab(threadProfilingTab, new ThreadProfilingPanel(this));
        addTab(miscellaneousTab, new MiscellaneousPanel(this));
    }

    @Override
    protected void initialize() {
        super.initialize();
        if (isModified()) {
            // A modified configuration no longer matches its template, so the template id is
            // replaced with an empty string before saving and syncing.
            getSessionConf().setTemplateId("");
            ProfilerConfig.getInstance().saveAsync();
            ConfigSync.syncConfig(getSessionConf());
        }
    }

    @Override
    protected int getBaseWidth() {
        // On AIX, a fixed base width and height replace the superclass values.
        return PlatformUtils.current.isAix() ? 800 : super.getBaseWidth();
    }

    @Override
    protected int getBaseHeight() {
        return PlatformUtils.current.isAix() ? 750 : super.getBaseHeight();
    }
}
