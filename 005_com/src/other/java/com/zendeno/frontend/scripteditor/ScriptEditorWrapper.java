/*
 * Binds a script panel to a ViewScriptManager, whose single SessionSettings object answers all
 * three provider getters. The panel's text is compiled through the same manager, and setTarget
 * keeps the panel and the manager on the same method.
 */
package com.zendeno.frontend.scripteditor;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.SessionSettings;
import com.zendeno.settings.compiler.JdkMode;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.classpath.ScriptConfig;
import com.zendeno.classpath.ScriptMethod;

import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Script panel whose settings and compilation come from a ViewScriptManager.
 */
public class ScriptEditorWrapper extends AbstractScriptPanel<ScriptConfig>
{
	private ViewScriptManager controller;

    public ScriptEditorWrapper(ConfigSource configSource, FrontendContext frontendContext)
	{
		this(null, configSource, frontendContext);
	}

	public ScriptEditorWrapper(ScriptMethod method, ConfigSource configSource, FrontendContext frontendContext)
	{
		// The controller must exist before initialize, because createComponents reaches it through
		// the provider getters.
		controller = new ViewScriptManager(method, configSource, frontendContext);
        initialize();
        // A null config keeps any existing text and only sets the method.
        loadValue(null, method);
	}

	public void setTarget(ScriptMethod method)
	{
		// The panel is updated first and the manager second; the script text is kept across the
		// switch.
		loadValue(null, method);
		controller.setMethod(method);
	}

    @Override
    public SettingsHolder<JdkInfo> getSourceProvider()
    {
        return getProvider();
    }

    @Override
    public EnumSelector<JdkMode> getClasspathProvider()
    {
        return getProvider();
    }

    @Override
    public ClassPathSource getScriptSupport()
    {
        return getProvider();
    }

    /**
     * The same SessionSettings instance serves as source provider, compiler selector and classpath
     * source.
     */
    private SessionSettings getProvider()
    {
        return controller.getClasspath();
    }

    /**
	 * Compiles the current script text for the method.
	 */
	public boolean compile()
	{
		// Uses the nearest enclosing Window as the owner; this is null when the panel is not
		// inside a window.
		return controller.compile(getScriptText(), (Window) SwingUtilities.getAncestorOfClass(Window.class, this));
	}

	public ViewScriptManager getController() {
		return controller;
	}
}
