/*
 * Adapts a session's AgentConfig to the code editor's compiler, class path and settings-provider
 * interfaces. It keeps no settings of its own: every getter and setter asks the
 * SessionConfProvider for the current AgentConfig on each call, so a provider that later returns a
 * different config takes effect at once. The session type is resolved through LicenseManager
 * instead of being read directly, and the session file is derived from that resolved type.
 */
package com.zendeno.config;

import com.welneria.codeeditor.files.SourceFiles;
import com.welneria.codeeditor.settings.ClassPathSettings;
import com.welneria.codeeditor.settings.CompilerSettings;
import com.welneria.codeeditor.settings.DataType;
import com.welneria.codeeditor.settings.JavaLevel;
import com.welneria.codeeditor.settings.SettingsProvider;
import com.zendeno.config.compile.CompilationTarget;
import com.zendeno.config.license.LicenseManager;
import com.zendeno.session.setting.JdkMode;

import java.io.File;
import java.util.List;

/**
 * 会话设置
 */
public class SessionSettings implements CompilerSettings<CompilationTarget>, ClassPathSettings, SettingsProvider<CompilationTarget>, EnumModeHolder {
    private SessionConfProvider provider;

    public SessionSettings(AgentConfig sessionSettings) {
        // Wraps the given config in a provider lambda that always returns that same instance.
        this(() -> sessionSettings);
    }

    public SessionSettings(SessionConfProvider provider) {
        this.provider = provider;
    }

    @Override
    public DataType<CompilationTarget> getDataType() {
        return ConfigManager.getInstance().getEditorSupport().getDataType();
    }

    @Override
    public CompilerSettings<CompilationTarget> getCompilerSettings() {
        return this;
    }

    @Override
    public String getJdkName() {
        return currentConf().getJdkName();
    }

    @Override
    public String getCompilerOptions() {
        return currentConf().getCompilerOptions();
    }

    @Override
    public JavaLevel getJavaLevel() {
        return currentConf().getJavaLevel();
    }

    /**
     * 设置会话类型
     */
    public void setSessionType(CompilationTarget sessionType) {
        currentConf().setSessionType(sessionType);
    }

    public JdkMode getJdkMode() {
        return currentConf().getJdkMode();
    }

    public void setJdkMode(JdkMode jdkMode) {
        currentConf().setJdkMode(jdkMode);
    }

    @Override
    public List<String> getClassPath() {
        return currentConf().getClassPath();
    }

    @Override
    public void setClassPath(List<String> list) {
        currentConf().setClassPath(list);
    }

    /**
     * 获取会话类型
     */
    public CompilationTarget getSessionType() {
        // Passes this object in both argument positions and does not simply return what
        // setSessionType stored. getSessionFile relies on this resolved value.
        return LicenseManager.resolve(this, this);
    }

    /**
     * 返回会话文件
     */
    public File getSessionFile() {
        return SourceFiles.fileFor(getSessionType());
    }

    private AgentConfig currentConf() {
        return provider.getSessionConf();
    }

    /**
     * 获取会话参数Provider
     */
    public SessionConfProvider getSessionProvider() {
        return provider;
    }

    @Override
    public void setModeValue(Enum value) {
        // The unchecked cast means any Enum other than a JdkMode throws ClassCastException.
        setJdkMode((JdkMode) value);
    }

    @Override
    public Enum getModeValue() {
        return getJdkMode();
    }
}
