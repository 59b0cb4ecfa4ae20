package com.welneria.editor.settings;

import com.welneria.framework.filedialog.Named;

/**
 * One configured JDK as the code editors and the script compiler use it: its home, Javadoc
 * directory and version, and whether it is only a JRE.
 */
public interface JavaOptions extends Named {
    public String getId();

    public String getJavaHome();
    public void setJavaHome(String javaHome);

    public String getJavadocDirectory();
    public void setJavadocDirectory(String javadocDirectory);

    public String getVersion();
    public void setVersion(String version);

    public boolean isJreOnly();
    public void setJreOnly(boolean jreOnly);
}
