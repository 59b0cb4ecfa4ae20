/*
 * Configures which JDK a session uses for code completion and script compilation, building on the
 * generic JdkPanelBase with JdkChoice as its value type. The subclass supplies the value class,
 * the layout constraints, the content (a message label and a choice field) and JDK as the default
 * value, and it passes JDK_CONFIG_KEY to the base constructor.
 */
package com.zendeno.frontend.sessionpanels;

import com.sylanex.ui.widgets.MessageLabel;
import com.sylanex.ui.fields.FieldSpec;
import com.sylanex.config.jdk.model.JdkRegistry;
import com.sylanex.config.jdk.model.JdkSelection;
import com.sylanex.config.jdk.panels.JdkPanelBase;
import com.zendeno.launch.JdkChoice;
import com.zendeno.export.AppSettings;

import java.awt.Window;

public class JdkSettingsPanel
        extends JdkPanelBase<AppSettings, JdkChoice> {

    public static final String JDK_CONFIG_KEY = "zendeno.generalSettings.jdkConfig";

    /**
     * Constructor.
     */
    public JdkSettingsPanel(Window owner, JdkRegistry<AppSettings> jdkRegistry, JdkSelection<JdkChoice> jdkSelection, FieldSpec fieldSpec) {
        super(owner, jdkRegistry, jdkSelection, fieldSpec, JDK_CONFIG_KEY, true);
    }

    @Override
    protected Class<JdkChoice> getValueClass() {
        return JdkChoice.class;
    }

    @Override
    protected String getLayoutConstraints() {
        return "[]para[nogrid]";
    }

    @Override
    protected void buildContent() {
        add(new MessageLabel("The runtime libraries of the configured JDK will be used for " +
                "code completion and script compilation.You can configure a default JDK in the general settings."), "spanx, growx");
        // Only the DEFAULT option is added as a field here, spanning the full width below the
        // message.
        add(getComponentFactory().createChoiceField(JdkChoice.DEFAULT), "spanx");
    }

    @Override
    protected JdkChoice getDefaultValue() {
        return JdkChoice.JDK;
    }
}
