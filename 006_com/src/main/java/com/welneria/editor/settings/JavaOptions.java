package com.welneria.editor.settings;

import com.welneria.framework.settings.Settings;

/**
 * Java compiler options stored through the framework settings.
 */
public interface JavaOptions extends Settings {
    public String getJavaHome();
    public void setJavaHome(String javaHome);

    public String getCompilerArgs();
    public void setCompilerArgs(String compilerArgs);

    public String getEncoding();
    public void setEncoding(String encoding);

    /**
     * Output directory is read-only here; no setter is declared.
     */
    public String getOutputDir();
    public boolean isVerbose();
    public void setVerbose(boolean flag);
}
