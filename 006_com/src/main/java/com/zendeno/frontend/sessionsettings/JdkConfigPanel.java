/*
 * Configures the inherited JDK selection panel for JdkSource values under the JDK_CONFIG_KEY
 * settings key. It adds an explanatory label and the type combo's button for the DEFAULT source,
 * and it reports JDK as the default type.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.jdk.settings.AbstractJdkPanel;
import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.platform.HelpPanel;
import com.zendeno.a.option.JdkSource;

import java.awt.Window;

/**
 * Selects the JDK whose runtime libraries are used for code completion and script compilation.
 */
public class JdkConfigPanel extends AbstractJdkPanel {
    public static final String JDK_CONFIG_KEY = "zendeno.generalSettings.jdkConfig";

    public JdkConfigPanel(Window parent, SettingsHolder settings, EnumSetting setting, HelpPanel layoutPanel) {
        super(parent, settings, setting, layoutPanel, JDK_CONFIG_KEY, true);
    }

    @Override
    protected Class getEnumClass() {
        return JdkSource.class;
    }

    @Override
    protected String getRowConstraints() {
        // MigLayout rows: the label row, a paragraph gap, then a row without grid alignment for
        // the DEFAULT button.
        return "[]para[nogrid]";
    }

    @Override
    protected void addExtraControls() {
        add(new WrappingTextLabel("The runtime libraries of the configured JDK will be used for code completion and script compilation." +
                                  "You can configure a default JDK in the general settings."), "spanx, growx");
        add(getTypeCombo().getButton(JdkSource.DEFAULT), "spanx");
    }

    /**
     * getDefaultType delegates here, so changing this return value changes the reported default
     * type too.
     */
    protected JdkSource createComponents() {
        return JdkSource.JDK;
    }

    @Override
    protected Enum getDefaultType() {
        return createComponents();
    }
}
