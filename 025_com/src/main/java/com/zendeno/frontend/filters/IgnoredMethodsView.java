/*
 * Configures the list of ignored methods for a session, backed by the ignored method list of the
 * session configuration. The base list view drives the panel and calls the overrides here for its
 * title, info text, icon, store and auto-tuning action. The auto-tuning key doubles as the help
 * topic registered for the panel.
 */
package com.zendeno.frontend.filters;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.PanelContext;
import com.zendeno.frontend.tags.common.AbstractIgnoreListView;
import com.zendeno.frontend.tags.common.actions.ListAction;
import com.zendeno.frontend.recordingsettings.CpuProfilingPanel;
import com.zendeno.viewfilter.method.MethodList;
import com.zendeno.viewfilter.method.MethodSignature;

import javax.swing.Icon;

/**
 * Configuration panel for ignored methods.
 */
public class IgnoredMethodsView extends AbstractIgnoreListView<MethodSignature> {

    public final static String TITLE = FrontendMessages.getMessage("ignored.methods.view.title");

    /**
     * Used both as the auto-tuning key handed to the base view and as the help topic of the panel.
     */
    private static final String AUTO_TUNING_KEY = "zendeno.callTree.autoTuning";

    public static final Icon EXCESSIVE_OVERHEAD_ICON = DialogUtil.loadIcon("excessive_overhead_32.png");

    public IgnoredMethodsView(PanelContext context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getInfoText() {
        // The {0} placeholder in the link is filled with the fully qualified name of the CPU
        // profiling panel class, so the href names that class.
        return FrontendMessages.buildHtml("ignored.methods.info",
                "This list contains methods that should be completely ignored by ZendeNo. " +
                        "The main use cases are <b>call site mechanisms of dynamic languages</b> and " +
                        "<b>overhead hot spots</b> that create excessive overhead for dynamic instrumentation." +
                        "<p>During profiling overhead hot spots are indicated in the status bar and at the end " +
                        "of a session you are prompted whether to accept them as ignored methods. If you would " +
                        "like to deactivate this feature, please clear the list, edit the profiling settings " +
                        "and disable <b>auto-tuning</b> on the <a href=\"{0}\">\"CPU Profiling\" tab</a>.</p>")
                .format(CpuProfilingPanel.class.getName());
    }

    @Override
    protected Icon getIcon() {
        return EXCESSIVE_OVERHEAD_ICON;
    }

    protected MethodList getAutoTuningSettings() {
        return getContext().getSessionConf().getIgnoredMethods();
    }

    @Override
    protected ListAction<MethodSignature> createAutoTuningAction() {
        // The view is passed twice, as the view whose session settings are reset and as the parent
        // component for the action.
        return new AutoTuningToggleAction(this, this);
    }

    @Override
    protected String getAutoTuningLabel() {
        return FrontendMessages.getMessage("auto.tuning.and.ignored.more");
    }

    @Override
    protected String getAutoTuningKey() {
        return AUTO_TUNING_KEY;
    }

    @Override
    public String getAlreadyIgnoredMessage() {
        return "The selected method is already registered as an ignored method";
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // Registered after the base listeners, under the same key that getAutoTuningKey returns.
        DialogUtil.getHelpSupport().registerHelpTopic(this, AUTO_TUNING_KEY);
    }

    @Override
    protected MethodList getIgnoredMethodStore() {
        // The store of ignored methods is the same list returned for the auto-tuning settings,
        // read from the current session configuration on each call.
        return getAutoTuningSettings();
    }

}
