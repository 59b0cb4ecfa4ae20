/*
 * Settings tab for methods the profiler ignores entirely, tied to auto-tuning. Like the other
 * filter list tabs, the base class loads entries from the session's ignored-methods list returned
 * by getFilterList and applies edits back to it. Editing goes through an AutoTuningToggle, which
 * locks the list while auto-tuning is off and reloads this panel when the auto-tuning setting
 * changes.
 */
package com.zendeno.frontend.filters;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.split.AbstractMethodEntryPanel;
import com.zendeno.viewfilter.method.MethodCollection;
import com.zendeno.viewfilter.method.MethodList;
import com.zendeno.viewfilter.method.MethodSignature;

import javax.swing.Icon;

public class IgnoredMethodsPanel extends FilterListPanel<MethodSignature> {
    private static final String HELP_KEY = "zendeno.callTree.autoTuning";

    /**
     * Static, so the base constructor's layout step can read it through getIcon before instance
     * fields exist.
     */
    public static final Icon ICON = IconLoader.loadImage("excessive_overhead_32.png");

    public IgnoredMethodsPanel(FilterSettingsDialog ownerDialog) {
        super(ownerDialog);
    }

    @Override
    protected String getExplanation() {
        return "<html>This list contains methods that should be completely ignored by ZendeNo. " + 
                "The main use cases are <b>call site mechanisms of dynamic languages</b> and <b>overhead hot spots</b> " + 
                "that create excessive overhead for dynamic instrumentation.<br><br>" + 
                "During profiling overhead hot spots are indicated in the status bar and at the end of a " +
                "session you are prompted whether to accept them as ignored methods. If you would like to " +
                "deactivate this feature, please clear the list, edit the profiling settings and disable " +
                "<b>auto-tuning</b> on the \"CPU Profiling\" tab.<br><br>" + 
                "Ignored methods are only relevant if the method call recording type is set " +
                "to <b>Instrumentation</b>.";
    }

    @Override
    protected Icon getIcon() {
        return ICON;
    }

    protected MethodList getIgnoredMethods() {
        return getPage().getSessionConf().getIgnoredConfig();
    }

    /**
     * This panel serves both as the toggle's owner, which is queried for the auto-tuning state,
     * and as its component; the call happens inside the base constructor.
     */
    @Override
    protected AbstractMethodEntryPanel<MethodSignature> createFilterModel() {
        return new AutoTuningToggle(this, this);
    }

    @Override
    protected String getTitleKey() {
        return "auto-tuning and ignore methods";
    }

    @Override
    protected String getHelpKey() {
        return HELP_KEY;
    }
    
    @Override
    public String getDuplicateMessage() {
        return "The selected method is already registered as an ignored method";
    }
    
    /**
     * Runs during base construction; the help key is bound after the inherited layout has added
     * the components.
     */
    @Override
    protected void initLayout() {
        super.initLayout();
        
        IconLoader.getContext().bindHelpKey(this, HELP_KEY);
    }

    @Override
    protected MethodCollection getFilterList() {
        return getIgnoredMethods();
    }
}
