/*
 * Settings view that lists the session's ignored methods under an auto-tuning heading with its own
 * help topic. Both the list model and getIgnoredMethodsSettings read the ignored-method list from
 * the current session config on each call. The table is an AutoTuningToggle, whose reset clears
 * that list and reloads this view. getInfoText fills the link placeholder in its HTML with the CPU
 * settings panel's class name.
 */
package com.zendeno.frontend.filtering;

import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.methods.MethodPanel;
import com.zendeno.frontend.panels.methods.list.MethodListEditor;
import com.zendeno.frontend.settings2.CpuSettingsPanel;
import com.zendeno.b.a.signature.AbstractMethodList;
import com.zendeno.b.a.signature.MethodSignature;
import com.zendeno.b.a.signature.MethodSpec;

import javax.swing.Icon;

public class IgnoredMethodsView extends MethodPanel<MethodSpec>
{
	public static final String TITLE = FrontendMessages.getMessage("ignored.methods.view.title");

	/**
	 * Help-topic key, returned as the description and registered as the help topic after layout.
	 */
	private static final String AUTO_TUNING_KEY = "zendeno.callTree.autoTuning";
	public static final Icon EXCESSIVE_OVERHEAD_ICON = Dialogs.loadIcon("excessive_overhead_32.png");

	public IgnoredMethodsView(SettingsHost owner)
	{
		super(owner);
	}

	public String getViewTitle()
	{
		return TITLE;
	}

	protected String getInfoText()
	{
		// The {0} in the link href is replaced by CpuSettingsPanel's fully qualified class name.
		return FrontendMessages.buildHtml("ignored.methods.info", "This list contains methods that should be completely ignored by ZendeNo. The main use cases are <b>call site mechanisms of dynamic languages</b> and <b>overhead hot spots</b> that create excessive overhead for dynamic instrumentation.<p>During profiling overhead hot spots are indicated in the status bar and at the end of a session you are prompted whether to accept them as ignored methods. If you would like to deactivate this feature, please clear the list, edit the profiling settings and disable <b>auto-tuning</b> on the <a href=\"{0}\">\"CPU Profiling\" tab</a>.</p>")
				.format(CpuSettingsPanel.class.getName());
	}

	protected Icon getIcon()
	{
		return EXCESSIVE_OVERHEAD_ICON;
	}

	protected MethodSignature getIgnoredMethodsSettings()
	{
		return getOwner().getSessionConf().getIgnoredMethods();
	}

	protected MethodListEditor<MethodSpec> createTable()
	{
		// This view is passed both as the owning view and as the component argument.
		return new AutoTuningToggle(this, this);
	}

	protected String getHeading()
	{
		return FrontendMessages.getMessage("auto.tuning.and.ignored.more");
	}

	protected String getDescription()
	{
		return AUTO_TUNING_KEY;
	}

	@Override
	public String getAlreadyRegisteredMessage()
	{
		return "The selected method is already registered as an ignored method";
	}

	@Override
	protected void buildLayout()
	{
		super.buildLayout();
		// Registers the auto-tuning help topic on this view once the inherited layout is built.
		Dialogs.getContext().registerHelpTopic(this, AUTO_TUNING_KEY);
	}

	@Override
	protected AbstractMethodList getModel()
	{
		// Returns the same list as getIgnoredMethodsSettings.
		return getIgnoredMethodsSettings();
	}
}
