/*
 * Adapts a session configuration to the JDK, Javadoc and class path interfaces that script
 * compilation uses. Every accessor fetches the configuration from the provider anew, so if the
 * provider later returns a different configuration, this object follows it without being rebuilt.
 * Project settings are the exception: they come from the global configuration instead.
 */
package com.zendeno.settings;

import com.welneria.shared.codegen.ServerAddress;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.JavaProjectSettings;
import com.welneria.b.b.settings.JavaVersion;
import com.welneria.b.b.settings.JavadocSettings;
import com.welneria.b.b.settings.SettingsHolder;
import com.zendeno.config.ConfigManager;
import com.zendeno.classpath.ScriptClassCompiler;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.JdkMode;

import java.io.File;
import java.util.List;

public class SessionSettings implements JavadocSettings<JdkInfo>, EnumSelector, SettingsHolder<JdkInfo>, ClassPathSource
{
  private ConfigSource sessionProvider;

  public SessionSettings(SessionConfig2 conf)
  {
    // Wraps a fixed configuration as a provider that always returns it.
    this(() -> conf);
  }

  public SessionSettings(ConfigSource provider)
  {
    this.sessionProvider = provider;
  }

  @Override
  public JavaProjectSettings<JdkInfo> getProjectSettings()
  {
    return ConfigManager.getInstance().getGlobalSettings().getMiscSettings();
  }

  @Override
  public JavadocSettings<JdkInfo> getJavadocSettings()
  {
    return this;
  }

  @Override
  public String getUrl()
  {
    return getSessionConf().getUrl();
  }

  @Override
  public String getDirectory()
  {
    return getSessionConf().getDirectory();
  }

  @Override
  public JavaVersion getVersion()
  {
    return getSessionConf().getVersion();
  }

  public void setConfig(JdkInfo jdkInfo)
  {
    getSessionConf().setJdkFrom(jdkInfo);
  }

  public JdkMode getJdkMode()
  {
    return getSessionConf().getJdkMode();
  }

  public void setJdkMode(JdkMode jdkMode)
  {
    getSessionConf().setJdkMode(jdkMode);
  }

  @Override
  public void setSelected(Enum anEnum)
  {
    // Accepts only JdkMode values; any other enum fails the cast.
    setJdkMode((JdkMode) anEnum);
  }

  @Override
  public Enum getSelected()
  {
    return getJdkMode();
  }

  @Override
  public List<String> getClassPathEntries()
  {
    return getSessionConf().getClassPathEntries();
  }

  @Override
  public void setClassPathEntries(List<String> classPath)
  {
    getSessionConf().setClassPathEntries(classPath);
  }

  public JdkInfo buildSnapshot()
  {
    // Passes this object as both arguments and calls resolveTarget again on every call.
    return ScriptClassCompiler.resolveTarget(this, this);
  }

  public File getSettingsFile()
  {
    // Builds a fresh snapshot on every call and converts it to a file.
    return ServerAddress.toFile(buildSnapshot());
  }

  private SessionConfig2 getSessionConf()
  {
    // Single point of access to the provider, used by every session-backed accessor; a null
    // provider fails here.
    return sessionProvider.getSessionConf();
  }

  public ConfigSource getProvider()
  {
    return sessionProvider;
  }
}
