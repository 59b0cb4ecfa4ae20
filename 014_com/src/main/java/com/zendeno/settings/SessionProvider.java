/*
 * Adapts a SessionConfig to the code editor's source, configuration store, mode and class path
 * interfaces by forwarding each call. The config is fetched from a SessionConfigHolder on every
 * access, so a holder that returns a different config changes what later calls see. Name, title
 * and key come from the config's name and JDK settings, the mode and enum value both map to the
 * JDK override mode, and createProbe and getProbeFile resolve the JDK installation and home
 * through ClassFileCollector.
 */
package com.zendeno.settings;

import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.EditorConfigurable;
import com.welneria.codeeditor.config.EditorContext2;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.editor.model.jdk.Source;
import com.welneria.editor.model.jdk.SourceProvider;
import com.zendeno.classpath.ClassFileCollector;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;

public class SessionProvider implements Source<JdkInstallation>, SourceProvider, ConfigStore<JdkInstallation>, EditorConfigurable<JdkInstallation>, ModeHolder<JdkOverrideMode>, ClassPathProvider {

    private SessionConfigHolder provider;

    /**
     * Wraps a fixed config in a holder that always returns it.
     */
    public SessionProvider(SessionConfig sessionConf) {
        this(() -> sessionConf);
    }

    public SessionProvider(SessionConfigHolder provider) {
        this.provider = provider;
    }

    /**
     * The JDKs and editor settings are the profiler-wide code editor settings.
     */
    @Override
    public EditorContext2<JdkInstallation> getContext() {
        return ProfilerConfig.getInstance().getSettingsStore().getStartupOptions();
    }

    /**
     * The provider itself acts as the configurable, and asSource returns it as the source as well.
     */
    @Override
    public EditorConfigurable<JdkInstallation> getConfigurable() {
        return this;
    }

    public Source<JdkInstallation> asSource() {
        return this;
    }

    @Override
    public String getName() {
        return getConf().getName();
    }

    public String getDescription() {
        return getConf().getConnectionDescription();
    }

    @Override
    public String getTitle() {
        return getConf().getJdkName();
    }

    @Override
    public String getKey() {
        return getConf().getJdkId();
    }

    /**
     * No editor component is supplied.
     */
    @Override
    public JComponent getComponent() {
        return null;
    }

    @Override
    public com.welneria.codeeditor.config.JavaVersion getSource() {
        return getConf().getSource();
    }

    /**
     * Stores the chosen JDK installation in the current config.
     */
    public void applyTo(JdkInstallation configuration) {
        getConf().setJdk(configuration);
    }

    public JdkOverrideMode getSessionType() {
        return getConf().getJdkMode();
    }

    public void setSessionType(JdkOverrideMode jvmMode) {
        getConf().setJdkMode(jvmMode);
    }

    /**
     * getMode, setMode and the enum value methods all route to the config's JDK override mode.
     */
    @Override
    public JdkOverrideMode getMode() {
        return getSessionType();
    }

    @Override
    public void setMode(JdkOverrideMode mode) {
        setSessionType(mode);
    }

    @Override
    public List<String> getClassPathEntries() {
        return getConf().getClassPathEntries();
    }

    /**
     * Passes this object as both source and provider, so the installation follows the current
     * config's JDK settings.
     */
    public JdkInstallation createProbe() {
        return ClassFileCollector.resolveInstallation(this, this);
    }

    /**
     * SessionConfig.prepareSession uses this file as the compile step's output.
     */
    public File getProbeFile() {
        return ClassFileCollector.resolveJdkHome(createProbe());
    }

    private SessionConfig getConf() {
        return provider.getSessionConf();
    }

    public SessionConfigHolder getProvider() {
        return provider;
    }

    /**
     * Casts to JdkOverrideMode, so a value of another enum type throws ClassCastException.
     */
    @Override
    public void setEnumValue(Enum obj) {
        setSessionType((JdkOverrideMode) obj);
    }

    @Override
    public Enum getEnumValue() {
        return getSessionType();
    }
}
