/*
 * A list page of methods whose exceptional invocations are split in the call tree. It builds on
 * MethodListView by supplying a title, HTML info text, an icon, a help key and an
 * ExceptionalMethodsPanel as the content model. Its data is the exceptional-methods config of the
 * owner's current session.
 */
package com.zendeno.frontend.methodviews;

import com.zendeno.settings.DefaultProbeConfig;
import com.zendeno.frontend.methodselect.ExceptionalMethodsPanel;
import com.zendeno.frontend.panels.methodlist.methodselect.MethodSelectPanel;
import com.zendeno.frontend.panels.methodlist.MethodListView;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.Dialogs;
import com.zendeno.b.a.signature.AbstractMethodList;
import com.zendeno.b.a.signature.PlainMethodSpec;

import javax.swing.Icon;

public class ExceptionalMethodsView extends MethodListView<PlainMethodSpec>
{
    public static final String title=FrontendMessages.getMessage("exceptional.methods.view.title");
    /**
     * Used both by getRegistrationKey and as the help topic registered in registerForUpdates.
     */
    private final static String registrationKey="zendeno.advancedCpu.outlierDetection";
    public final static Icon icon=Dialogs.loadIcon("exceptional_32.png");

    public ExceptionalMethodsView(SettingsHost owner)
    {
        super(owner);
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    protected String getInfoText()
    {
        // format replaces {0} with the fully qualified name of MethodCallRecordingView, making
        // that class name the target of the recording-type link.
        return FrontendMessages
                .buildHtml("exceptional.methods.info",
                        "This list contains methods whose <b>exceptional invocations are split in the call tree</b>. "+
                                "Exceptional invocations are those where the total time spent in the method is much more time than "+
                                "the median time for that method.<p>You can find methods "+
                                "with pronounced exceptional invocations in the <b>outlier detection view</b> and add them from there.</p>"+
                                "<p>Exceptional invocations are only recorded if the <a href=\"{0}\">method call recording type</a> is set to <b>Instrumentation</b>.</p>"+
                                "<p>Exceptional invocations are not recorded for <b>virtual threads</b>.</p>")
                .format(MethodCallRecordingView.class.getName());
    }

    @Override
    protected Icon getIcon()
    {
        return icon;
    }

    protected DefaultProbeConfig getDetectionConfig()
    {
        // Read from the owner's session config on each call. getBaseConfig delegates here.
        return getOwner().getSessionConf().getExceptionalMethods();
    }

    @Override
    protected MethodSelectPanel<PlainMethodSpec> createContentModel()
    {
        // Passes this view and two fixed flags to the panel, which provides the list's table
        // content.
        return new ExceptionalMethodsPanel(this,true,false);
    }

    @Override
    protected String getMoreText()
    {
        return FrontendMessages.getMessage("outlier.detection.more");
    }

    @Override
    protected String getRegistrationKey()
    {
        return registrationKey;
    }

    @Override
    public String getAlreadyRegisteredMessage()
    {
        return "The selected method is already registered for exceptional method recording";
    }

    @Override
    protected void registerForUpdates()
    {
        super.registerForUpdates();
        // Called after the inherited registration, so the help topic is registered along with the
        // base class's own updates.
        Dialogs.getInstance().registerHelpTopic(this, registrationKey);
    }

    @Override
    protected AbstractMethodList getBaseConfig()
    {
        return getDetectionConfig();
    }
}
