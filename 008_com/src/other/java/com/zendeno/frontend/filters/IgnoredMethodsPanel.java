/*
 * Provides the tab for methods and classes that profiling should ignore entirely, such as call
 * site mechanisms of dynamic languages or overhead hot spots. It connects the settings' ignored
 * method selection to the loading and saving inherited from FilterListPanel. Unlike the
 * exceptional methods tab, it asks the method list to track overhead. Its reset action empties the
 * ignored methods in the settings and reloads the tab so the cleared list is shown.
 */
package com.zendeno.frontend.filters;

import com.zendeno.interception.hook.MethodSelection;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.methodselect.MethodListPanel;

import javax.swing.Icon;

public class IgnoredMethodsPanel extends FilterListPanel {
    /**
     * Help key shared by getHelpId and the help that buildUi enables on this panel.
     */
    private static final String IGNORED_KEY = "zendeno.sessions.filters.ignored";
    /**
     * Loaded once when the class is initialized and shared by all instances.
     */
    public static final Icon OVERHEAD_ICON = GuiHelper.loadIcon("excessive_overhead_32.png");

    public IgnoredMethodsPanel(FilterSettingsPanel p_filterSettingsPanel) {
        super(p_filterSettingsPanel);
    }

    @Override
    protected String getDescription() {
        return "<html>This list contains methods and classes that should be completely ignored by ZendeNo. "
            + "The main use cases are <b>call site mechanisms of dynamic languages</b> and <b>overhead hot "
            + "spots</b> that create excessive overhead for dynamic instrumentation.<br><br>"
            + "During profiling overhead hot spots are indicated in the status bar and at the end of a session "
            + "you are prompted whether to accept them as ignored methods. If you would like to deactivate this "
            + "feature, please clear the list, edit the profiling settings and disable <b>auto-tuning</b> on the "
            + "\"CPU Profiling\" tab.<br><br>"
            + "Ignored methods are only relevant if the method call recording type is set to "
            + "<b>Dynamic Instrumentation</b>.";
    }

    @Override
    protected Icon getIcon() {
        return OVERHEAD_ICON;
    }

    @Override
    protected MethodSelection getFilterSet() {
        // The selection is read from the current settings on every call, so reload and submit
        // always use the settings object the dialog holds now.
        return getParentDialog().getSettings2().getIgnoredMethods();
    }

    @Override
    protected boolean isOverheadTracked() {
        // The base class passes this flag to the MethodListPanel it builds during construction.
        return true;
    }

    @Override
    protected MethodListPanel.ResetCallback createAction() {
        return new MethodListPanel.ResetCallback() {
            @Override
            public void reset() {
                // The clear must happen before reload, which re-reads the selection. Otherwise the
                // old entries would reappear.
                getParentDialog().getSettings2().clearIgnoredMethods();
                reload();
            }
        };
    }

    @Override
    public String getDuplicateMessage() {
        return "The selected method is already registered as an ignored method";
    }

    @Override
    public String getHelpId() {
        return IGNORED_KEY;
    }

    @Override
    protected void buildUi() {
        // This is called from the superclass constructor, so it relies only on the static help key
        // and not on instance fields.
        super.buildUi();
        GuiHelper.enableHelp(this, IGNORED_KEY);
    }
}
