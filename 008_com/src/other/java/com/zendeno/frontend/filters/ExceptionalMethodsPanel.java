/*
 * Provides the tab listing methods whose exceptional invocations, runs much slower than the
 * method's median, are split in the call tree. It connects the settings' exceptional method
 * selection to the loading and saving inherited from FilterListPanel. This list does not track
 * overhead. Its reset action empties the selection in the settings and then reloads the tab so the
 * list shows the cleared state.
 */
package com.zendeno.frontend.filters;

import com.zendeno.interception.hook.MethodSelection;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.methodselect.MethodListPanel;

import javax.swing.Icon;

public class ExceptionalMethodsPanel extends FilterListPanel {
    /**
     * One key serves both getHelpId and the help that buildUi enables on the panel.
     */
    private static final String EXCEPTIONAL_KEY = "zendeno.sessions.filters.exceptional";
    /**
     * Loaded once when the class is initialized and shared by all instances.
     */
    public static final Icon EXCEPTIONAL_ICON = GuiHelper.loadIcon("exceptional_32.png");

    public ExceptionalMethodsPanel(FilterSettingsPanel p_filterSettingsPanel) {
        super(p_filterSettingsPanel);
    }

    @Override
    protected String getDescription() {
        return "<html>This list contains methods whose <b>exceptional invocations are split in the "
            + "call tree</b>. Exceptional invocations are those where the total time spent in the "
            + "method is much more time than the median time for that method.<br><br>You can find "
            + "methods with pronounced exceptional invocations in the <b>method statistics view</b> "
            + "and add them from there.<br><br>Exceptional invocations are only recorded if the "
            + "method call recording type is set to <b>Dynamic Instrumentation</b>.";
    }

    @Override
    protected Icon getIcon() {
        return EXCEPTIONAL_ICON;
    }

    @Override
    protected MethodSelection getFilterSet() {
        // The selection is fetched from the parent dialog's settings on each call rather than held
        // in a field, so reload and checkSubmittable both work on whatever settings object the
        // dialog currently has.
        return getParentDialog().getSettings2().getExceptionalMethods();
    }

    @Override
    protected boolean isOverheadTracked() {
        return false;
    }

    @Override
    protected MethodListPanel.ResetCallback createAction() {
        return new MethodListPanel.ResetCallback() {
            @Override
            public void reset() {
                // Clearing comes first because reload reads getFilterSet again. Reloading before
                // the clear would show the old methods.
                getParentDialog().getSettings2().clearExceptionalMethods();
                reload();
            }
        };
    }

    @Override
    public String getDuplicateMessage() {
        return "The selected method is already registered for exceptional method recording";
    }

    @Override
    public String getHelpId() {
        return EXCEPTIONAL_KEY;
    }

    @Override
    protected void buildUi() {
        // This runs from the superclass constructor before this class's instance fields are set.
        // It is only safe because the help key is a static constant.
        super.buildUi();
        GuiHelper.enableHelp(this, EXCEPTIONAL_KEY);
    }
}
