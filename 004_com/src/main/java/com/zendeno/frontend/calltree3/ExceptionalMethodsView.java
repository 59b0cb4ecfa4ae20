/*
 * Shows the session's exceptional-method configuration as an editable entity list, giving the
 * generic list panel its title, icon, info text and a table built by ExceptionalMethodSelector.
 * The list's data comes from getDataSource, which reads the exceptional method config from the
 * host's current session config on each call, so the table edits that session object. After the
 * base layout runs, the panel registers the outlier detection key as its help topic.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.backend.ConfigSettings;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.backend.config.ConfigBase;
import com.zendeno.backend.config.DefaultConfig;
import com.zendeno.frontend.settings.SettingsHost;
import com.zendeno.frontend.view.EntityListPanel;
import com.zendeno.frontend.methodselection.ExceptionalMethodSelector;
import com.zendeno.frontend.methodselection.MethodActionBase;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Icon;

public class ExceptionalMethodsView extends EntityListPanel<DefaultConfig> {

    public static final String TITLE = FrontendMessages.getMessage("exceptional.methods.view.title");
    private static final String OUTLIER_SETTING_KEY = "zendeno.advancedCpu.outlierDetection";

    public static final Icon ICON = FrontendUtil.loadImage("exceptional_32.png");

    public ExceptionalMethodsView(SettingsHost host) {
        super(host);
    }

    @Override
    public String getViewTitle() {
        return TITLE;
    }

    @Override
    protected String getTitle() {
        // The {0} placeholder is filled with the fully qualified class name of the method call
        // recording settings panel, so the link in the last paragraph points to that panel by
        // class name.
        return FrontendMessages.buildHtml("exceptional.methods.info",
                "This list contains methods whose <b>exceptional invocations are split in the call tree</b>. " +
                        "Exceptional invocations are those where the total time spent in the method is much more time than the median " +
                        "time for that method." +
                        "<p>You can find methods with pronounced exceptional invocations in the <b>outlier detection view</b> and " +
                        "add them from there.</p>" +
                        "<p>Exceptional invocations are only recorded if the <a href=\"{0}\">method call recording type</a> is set to " +
                        "<b>Instrumentation</b>.</p>")
                .format(MethodCallRecordingSettings.class.getName());
    }

    @Override
    protected Icon getIcon() {
        return ICON;
    }

    /**
     * Looked up through the host on every call rather than cached, so it reflects whichever
     * session config the host holds when the data source is read.
     */
    protected ConfigSettings getOutlierConfig() {
        return getHost().getSessionConf().getExceptionalMethodConfig();
    }

    @Override
    protected MethodActionBase<DefaultConfig> createTable() {
        return new ExceptionalMethodSelector(this, true, false);
    }

    @Override
    protected String getTitleText() {
        return FrontendMessages.getMessage("outlier.detection.more");
    }

    @Override
    protected String getSubtitleText() {
        return OUTLIER_SETTING_KEY;
    }

    @Override
    public String getLabel() {
        return "The selected method is already registered for exceptional method recording";
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // The help topic uses the same key that getSubtitleText returns.
        FrontendUi.getUiSettings().setHelpTopic(this, OUTLIER_SETTING_KEY);
    }

    @Override
    protected ConfigBase getDataSource() {
        return getOutlierConfig();
    }
}
