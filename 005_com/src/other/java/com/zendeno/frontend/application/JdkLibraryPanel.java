/*
 * Sets up a JDK selection panel on top of the base class. It passes the description text, enum
 * selector and modified listener up to the superclass and fixes the enum type to JdkMode. It also
 * replaces the kind selector with an explanatory label and a single button for the DEFAULT mode.
 */
package com.zendeno.frontend.application;

import com.welneria.b.b.javadoc.BaseJdkPanel;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.listener.ModifiedListener;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.JdkMode;

import java.awt.Window;

public class JdkLibraryPanel extends BaseJdkPanel
{
    public final static String AVAILABLE_JDKS_DESCRIPTION = FrontendMessages.getHtml("available.jdks.description",
           "The runtime libraries of the design time JDK are used for code completion and script compilation." +
           "If you configure a Javadoc location, you get context sensitive Javadoc display for standard Java classes.");

    public JdkLibraryPanel(Window parent, SettingsHolder<JdkInfo> js,
                          EnumSelector<JdkMode> es, ModifiedListener ml)
    {
        super(parent, js, es, ml, null, AVAILABLE_JDKS_DESCRIPTION, true);
    }

    @Override
    protected Class<JdkMode> getEnumClass()
    {
        return JdkMode.class;
    }

    @Override
    protected String getGridStyle()
    {
        return "[]para[nogrid]";
    }

    @Override
    protected void addKindSelector()
    {
        add(new MessageLabel(FrontendMessages.getText("scripts.jdk.runtime.library",
                                  "The runtime libraries of the configured JDK will be used for code completion " +
                                  "and script compilation.You can configure a default JDK in the general settings.")),
                                  "spanx, growx");
        // Only the DEFAULT button is taken from the kind combo and added, so of the mode buttons
        // only that one appears in this panel.
        add(getKindCombo().getButton(JdkMode.DEFAULT), "spanx");
    }

    /**
     * getDefaultKind returns this value, so overriding this typed method changes the default kind;
     * here it is JDK.
     */
    protected JdkMode getDefaultJdkMode()
    {
        return JdkMode.JDK;
    }

    @Override
    protected Enum getDefaultKind()
    {
        return getDefaultJdkMode();
    }
}
