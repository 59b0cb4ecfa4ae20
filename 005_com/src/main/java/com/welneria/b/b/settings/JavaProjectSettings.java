/*
 * Settings contract for a group of Javadoc configurations: current and full project lists, enabled
 * and automatic switches, a numeric level, a timeout and the problem level to report.
 */
package com.welneria.b.b.settings;

import java.util.List;

public interface JavaProjectSettings<C extends JavadocConfig> {

    void refresh();

    C getProject();

    String getName();
    List<C> getProjects();
    void setProjects(List<C> configs);

    boolean isEnabled();
    void setEnabled(boolean enabled);
    boolean isAutomatic();
    void setAutomatic(boolean automatic);
    int getLevel();
    void setLevel(int level);
    int getTimeout();
    void setTimeout(int timeout);
    ProblemLevel getProblemLevel();
    void setProblemLevel(ProblemLevel problemLevel);
}
