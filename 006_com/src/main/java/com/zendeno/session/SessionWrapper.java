/*
 * Adapts a Session to the editor's settings interfaces. It fetches the session from its
 * SessionProvider on every call rather than holding it, so the provider decides which session
 * answers. Name, title and description report the session's JDK name, JDK id and target level. The
 * JDK and JDK-mode setters and the EnumSetting value all pass through to the session, and the
 * class path is served both as ClassPathProvider and as ProbeProvider.
 */
package com.zendeno.session;

import com.welneria.scripting.ScriptCompiler;
import com.welneria.editor.settings.EditorSettings;
import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.JavaOptions;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.editor.settings.TextProvider;
import com.zendeno.a.option.JdkSource;
import com.zendeno.settings.JdkConfig;

import java.io.File;
import java.util.List;

public class SessionWrapper implements TextProvider, EnumSetting, SettingsHolder, ClassPathProvider, ProbeProvider {
    private SessionProvider sessionProvider;

    public SessionWrapper(Session session) {
        this(new SessionReference(session));
    }

    public SessionWrapper(SessionProvider sessionProvider2) {
        this.sessionProvider = sessionProvider2;
    }

    /**
     * Editor settings come from the global startup settings, not from the wrapped session.
     */
    @Override
    public EditorSettings getEditorSettings() {
        return ConfigStore.getInstance().getOptionsStore().getStartupSettings();
    }

    @Override
    public TextProvider getTextProvider() {
        return this;
    }

    @Override
    public String getName() {
        return getSession().getJdkName();
    }

    @Override
    public String getTitle() {
        return getSession().getJdkId();
    }

    @Override
    public String getDescription() {
        return getSession().getTargetLevel();
    }

    public void setJdk(JdkConfig jdk) {
        getSession().setJdk(jdk);
    }

    public JdkSource getJdkMode() {
        return getSession().getJdkMode();
    }

    public void setJdkMode(JdkSource jdkMode) {
        getSession().setJdkMode(jdkMode);
    }

    @Override
    public List getClassPath() {
        return getSession().getClassPath();
    }

    /**
     * The script editors ask their ProbeProvider for the class path entries.
     */
    @Override
    public List getProbes() {
        return getClassPath();
    }

    /**
     * This wrapper is passed for both arguments. getJavaHome resolves its Java home from the
     * result, and SessionLauncher uses that as its copy target.
     */
    public JdkConfig createContext() {
        return com.zendeno.script.ScriptCompiler.resolveClass(this, this);
    }

    public File getJavaHome() {
        return ScriptCompiler.resolveJavaHome(createContext());
    }

    private Session getSession() {
        return this.sessionProvider.getSession2();
    }

    public SessionProvider getProvider() {
        return this.sessionProvider;
    }

    /**
     * Any JavaOptions that is not a JdkConfig fails the cast with ClassCastException.
     */
    @Override
    public void apply(JavaOptions javaOptions) {
        setJdk((JdkConfig) javaOptions);
    }

    @Override
    public void setValue(Enum value) {
        setJdkMode((JdkSource) value);
    }

    @Override
    public Enum getValue() {
        return getJdkMode();
    }
}
