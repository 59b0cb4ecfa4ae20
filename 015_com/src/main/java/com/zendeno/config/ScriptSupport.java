package com.zendeno.config;

import com.welneria.codeeditor.config.EditorConfigurable;
import com.welneria.codeeditor.config.EditorContext2;
import com.welneria.codeeditor.config.EditorHost;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.codeeditor.config.ModeHolder;
import com.zendeno.export.JdkInstallation;
import com.zendeno.frontend.tags.PanelContext;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.settings.SessionProvider;
import com.zendeno.settings2.JdkMode;

import javax.swing.JComponent;

/**
 * The design-time JDK of the session a settings page edits, as the JDK panel of the code editor
 * page reads and writes it: the configured JDKs, the session's JDK and whether it overrides the
 * default JDK. Each call goes to the session the context holds at that time.
 */
public class ScriptSupport implements EditorHost<EditorModel>, EditorConfigurable<EditorModel>, ModeHolder<JdkMode> {

    private final PanelContext context;

    public ScriptSupport(PanelContext context) {
        this.context = context;
    }

    private SessionProvider getProvider() {
        return new SessionProvider(context.getSessionConf());
    }

    /**
     * The configured JDKs are JDK installations, which the panel handles as editor models.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public EditorContext2<EditorModel> getContext() {
        return (EditorContext2) getProvider().getContext();
    }

    @Override
    public EditorConfigurable<EditorModel> getConfigurable() {
        return this;
    }

    @Override
    public String getTitle() {
        return getProvider().getTitle();
    }

    @Override
    public String getKey() {
        return getProvider().getKey();
    }

    @Override
    public JComponent getComponent() {
        return null;
    }

    @Override
    public void applyTo(EditorModel jdk) {
        getProvider().applyTo((JdkInstallation) jdk);
    }

    /**
     * The panel's modes and the session's JDK modes have the same constants (DEFAULT, JDK).
     */
    @Override
    public JdkMode getMode() {
        return JdkMode.valueOf(getProvider().getMode().name());
    }

    @Override
    public void setMode(JdkMode mode) {
        getProvider().setMode(JdkOverrideMode.valueOf(mode.name()));
    }
}
