/*
 * Script panel for a session whose three providers all come from one SessionProvider, obtained
 * from a ScriptCompiler that also compiles the script against the session. The ScriptCompiler is
 * created before initPanel because createComponents reaches it through the getters. Changing the
 * method selection updates the panel's signature without touching its text, and retargets the
 * compiler.
 */
package com.zendeno.frontend.script.dialog;

import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.ModeHolder;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.settings.SessionConfigHolder;
import com.zendeno.settings.SessionProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.settings.script.ScriptDescriptor;

import java.awt.Window;

import javax.swing.SwingUtilities;

public class ScriptSessionPanel
        extends AbstractScriptPanel<ScriptDescriptor>
{
    private ScriptCompiler settingsHolder;

    public ScriptSessionPanel(SessionConfigHolder configProvider, SessionFrame frame)
    {
        // Starts with no signature, so editing is refused with an alert until setMethodSelection
        // supplies one.
        this(null, configProvider, frame);
    }


    public ScriptSessionPanel(MethodDescriptor2 methodSelection, SessionConfigHolder settingsHolder, SessionFrame frame)
    {
        this.settingsHolder = new ScriptCompiler(methodSelection, settingsHolder, frame);

        initPanel();
        loadScript(null, methodSelection);
    }

    public void setMethodSelection(MethodDescriptor2 methodSelection)
    {
        loadScript(null, methodSelection);
        settingsHolder.setTarget(methodSelection);
    }

    @Override
    public ConfigStore<JdkInstallation> getEditorProvider() {
        // All three getters return the same object, fetched from the ScriptCompiler's context on
        // each call.
        return getSettings();
    }

    @Override
    public ModeHolder<JdkOverrideMode> getTypeProvider() {
        return getSettings();
    }

    @Override
    public ClassPathProvider getConfig() {
        return getSettings();
    }

    private SessionProvider getSettings() {
        return settingsHolder.getContext();
    }

    public boolean compileScript() {
        // The parent for compile dialogs is the nearest Window ancestor. getAncestorOfClass
        // returns null when the panel is not yet inside a window.
        return settingsHolder.compile(getScriptText(), (Window)SwingUtilities.getAncestorOfClass(Window.class, this));
    }

    public ScriptCompiler getSettingsHolder() {
        return settingsHolder;
    }
}
