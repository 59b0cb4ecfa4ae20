// Stand-in for the installer runtime's com.install4j.api.context.Context (not the real product): only the members this project calls.
package com.install4j.api.context;

import java.io.File;
import java.io.Serializable;

/**
 * What installer and uninstaller code asks of the running installer. Only the installer runtime
 * implements this; the stand-in runtime creates no context.
 */
public interface Context {

    ProgressInterface getProgressInterface();

    File getInstallationDirectory();

    File getContentDirectory();

    Object getVariable(String name);

    void setVariable(String name, Object value);

    boolean getBooleanVariable(String name);

    String getCompilerVariable(String name);

    String getMessage(String key);

    String getMessage(String key, Object... arguments);

    String getApplicationName();

    boolean isConsole();

    boolean isUnattended();

    boolean isCancelling();

    WizardContext getWizardContext();

    void addToClassPath(File file);

    Serializable runElevated(RemoteCallable callable, boolean fallbackToUnelevated);

    Serializable runUnelevated(RemoteCallable callable);
}
