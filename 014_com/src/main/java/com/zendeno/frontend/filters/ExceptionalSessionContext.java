/*
 * Settings tab listing methods whose exceptional invocations are split in the call tree. The
 * inherited load and apply steps read and write the session's exceptional probe config through
 * getFilterList, while ExceptionalMethodPanel does the row editing. The other overrides supply the
 * icon, explanation, title, help key and duplicate message that the base layout and editor use.
 */
package com.zendeno.frontend.filters;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.split.AbstractMethodEntryPanel;
import com.zendeno.frontend.split.ExceptionalMethodPanel;
import com.zendeno.settings.DefaultProbeConfig;
import com.zendeno.viewfilter.method.MethodCollection;
import com.zendeno.viewfilter.method.PlainMethod;

import javax.swing.Icon;

public class ExceptionalSessionContext extends FilterListPanel<PlainMethod> {
    private static final String HELP_KEY = "zendeno.advancedCpu.methodStatistics";

    /**
     * Static, so it is already set when the base constructor calls getIcon during layout, before
     * any instance field of this class is assigned.
     */
    public static final Icon ICON = IconLoader.loadImage("exceptional_32.png");

    public ExceptionalSessionContext(FilterSettingsDialog ownerDialog) {
        super(ownerDialog);
    }

    @Override
    protected String getExplanation() {
        return "<html>This list contains methods whose <b>exceptional invocations are split in the call tree</b>. " +
                "Exceptional invocations are those where the total time spent in the method is much more time than " + 
                "the median time for that method.<br><br>" +
                "You can find methods with pronounced exceptional invocations in the <b>method statistics view</b> and " +
                "add them from there.<br><br>" + 
                "Exceptional invocations are only recorded if the method call recording type is set " +
                "to <b>Instrumentation</b>.";
    }

    @Override
    protected Icon getIcon() {
        return ICON;
    }

    protected DefaultProbeConfig getExceptionalMethods() {
        return getPage().getSessionConf().getExceptionalConfig();
    }

    @Override
    protected AbstractMethodEntryPanel<PlainMethod> createFilterModel() {
        return new ExceptionalMethodPanel(this, true, false);
    }
    
    @Override
    protected String getTitleKey() {
        return "method statistics and exceptional method recording";
    }

    @Override
    protected String getHelpKey() {
        return HELP_KEY;
    }
    
    @Override
    public String getDuplicateMessage() {
        return "The selected method is already registered for exceptional method recording";
    }
    
    /**
     * Called from the base constructor, so the help key is bound only after the inherited layout
     * has added its components.
     */
    @Override
    protected void initLayout() {
        super.initLayout();
        IconLoader.getContext().bindHelpKey(this, HELP_KEY);
    }

    /**
     * The base class reads this list in loadData and calls setMethods on it in applyChanges, so
     * edits land in the session's exceptional config.
     */
    @Override
    protected MethodCollection getFilterList() {
        return getExceptionalMethods();
    }
}
